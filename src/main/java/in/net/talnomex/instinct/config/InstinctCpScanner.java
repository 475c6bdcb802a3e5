/*
 * Scans the class-path resources of the base packages and collects, per annotation type name,
 * string keys of the declared methods and constructors that carry it. findClassNames lists class
 * names from the directory and jar URLs the class loader gives for each package path. scanClass
 * loads each class without initialising it and records matching members in a ScannerContext. A key
 * is the class name, '#', the member name ('<init>' for constructors) and the JVM descriptor.
 * getMemberFromDescriptor rebuilds a member by recomputing keys with the same keyOf, so both
 * directions must keep that one format.
 */
package in.net.talnomex.instinct.config;

import in.net.talnomex.instinct.error.IllegalConfigurationException;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.invoke.MethodType;
import java.lang.reflect.Executable;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds, in the classes under the base packages (class-path directories and jars), the methods
 * and constructors that carry given annotations.
 */
public final class InstinctCpScanner {

	private static final Logger LOGGER = LoggerFactory.getLogger(InstinctCpScanner.class);
	private static final String CLASS_SUFFIX = ".class";

	private InstinctCpScanner() {
	}

	/**
	 * Returns, for each annotation name, the members that carry it. With base packages and nothing
	 * found the map is empty; otherwise every name has an entry, an empty set where nothing matched.
	 * Without base packages every entry is there, empty.
	 */
	public static Map<String, Set<MethodRefHolder>> getMethodsAnnotatedAsPublishers(String[] basePackages,
			String... annotationNames) {
		// The context gathers results across all classes and also records the names of classes
		// with a match.
		final ScannerContext context = new ScannerContext(basePackages);
		if (basePackages != null) {
			// Names are compared with the annotation type's binary name as Class.getName gives it,
			// so a nested annotation's name contains '$'.
			final Set<String> names = new HashSet<>(Arrays.asList(annotationNames));
			for (String className : findClassNames(context)) {
				scanClass(context, className, names);
			}
			if (context.getContext().isEmpty()) {
				return context.getContext();
			}
		}
		for (String name : annotationNames) {
			context.getContext().putIfAbsent(name, new HashSet<>());
		}
		return context.getContext();
	}

	/**
	 * Turns a key made by MethodRefHolder back into its method or constructor.
	 */
	public static Member getMemberFromDescriptor(String descriptor) {
		// The class name is everything before the first '#'; for example "a.B#run(I)V" gives class
		// a.B and matches a method run(int) returning void. Without a '#', indexOf returns -1 and
		// substring throws.
		final String className = descriptor.substring(0, descriptor.indexOf('#'));
		try {
			// Loaded without running static initialisers, through the same loader the scan uses.
			final Class<?> type = Class.forName(className, false, classLoader());
			for (Executable member : members(type)) {
				if (descriptor.equals(keyOf(member))) {
					return member;
				}
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalConfigurationException("class of scanned member not found: " + descriptor, e);
		}
		throw new IllegalConfigurationException("scanned member not found: " + descriptor);
	}

	/**
	 * The context class loader can be null when none is set on the thread; the scanner's own
	 * loader is used then.
	 */
	private static ClassLoader classLoader() {
		final ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : InstinctCpScanner.class.getClassLoader();
	}

	/**
	 * Synthetic members such as bridge methods are left out of both scanning and lookup.
	 */
	private static List<Executable> members(Class<?> type) {
		return Stream.concat(Arrays.stream(type.getDeclaredMethods()), Arrays.stream(type.getDeclaredConstructors()))
				.filter(member -> !member.isSynthetic()).collect(Collectors.toList());
	}

	private static String keyOf(Executable member) {
		// Constructors get the name <init> and a void return type, as in the JVM; a constructor
		// taking a String gives "a.B#<init>(Ljava/lang/String;)V".
		final Class<?> returnType = member instanceof Method ? ((Method) member).getReturnType() : void.class;
		return member.getDeclaringClass().getName() + "#" + (member instanceof Method ? member.getName() : "<init>")
				+ MethodType.methodType(returnType, member.getParameterTypes()).toMethodDescriptorString();
	}

	private static Set<String> findClassNames(ScannerContext context) {
		final Set<String> classNames = new HashSet<>();
		for (String basePackage : context.getBasePackage()) {
			// Resource paths use '/' for '.', so "a.b" becomes "a/b".
			final String path = basePackage.replace('.', '/');
			try {
				// A package can be present in several class-path entries, so every URL is scanned
				// and the set drops duplicate names.
				for (URL url : Collections.list(classLoader().getResources(path))) {
					// Only file and jar URLs are read; resources of any other protocol are
					// skipped.
					if ("file".equals(url.getProtocol())) {
						// The walk is recursive, so sub-packages are included; each path is
						// rebuilt from the package path plus the path relative to the root, with
						// backslashes turned into '/'.
						final Path root = Paths.get(url.toURI());
						try (Stream<Path> files = Files.walk(root)) {
							files.map(file -> path + "/" + root.relativize(file).toString().replace('\\', '/'))
									.filter(name -> name.endsWith(CLASS_SUFFIX))
									.forEach(name -> classNames.add(context.stripAllPrefix(name)));
						}
					} else if ("jar".equals(url.getProtocol())) {
						// Every entry of the jar is listed and those under the package path kept;
						// caching is off so that closing this JarFile does not close a shared
						// cached one.
						final JarURLConnection connection = (JarURLConnection) url.openConnection();
						connection.setUseCaches(false);
						try (JarFile jar = connection.getJarFile()) {
							jar.stream().map(entry -> entry.getName())
									.filter(name -> name.startsWith(path + "/") && name.endsWith(CLASS_SUFFIX))
									.forEach(name -> classNames.add(context.stripAllPrefix(name)));
						}
					}
				}
			} catch (IOException | URISyntaxException e) {
				// The first I/O or URI failure aborts the whole scan.
				throw new IllegalConfigurationException("error while scanning base package " + basePackage, e);
			}
		}
		return classNames;
	}

	private static void scanClass(ScannerContext context, String className, Set<String> annotationNames) {
		final Class<?> type;
		try {
			// Classes that fail to load or link are logged at debug level and skipped instead of
			// aborting the scan.
			type = Class.forName(className, false, classLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			LOGGER.debug("skipping class that can not be loaded: {}", className, e);
			return;
		}
		for (Executable member : members(type)) {
			for (Annotation annotation : member.getDeclaredAnnotations()) {
				// Only annotations declared directly on the member count, and reflection sees only
				// those with runtime retention.
				if (annotationNames.contains(annotation.annotationType().getName())) {
					// A member with several requested annotations is put under each of their
					// names.
					context.put(annotation.annotationType().getName(), new MethodRefHolder(keyOf(member)));
				}
			}
		}
	}

	/**
	 * Reference to a scanned member: its class name, name and JVM descriptor.
	 */
	public static final class MethodRefHolder implements InstinctScanElMarker {
		/**
		 * The key is the whole identity: equals and hashCode use only it, so a set holds each
		 * member once.
		 */
		private final String methodFullKey;

		MethodRefHolder(String methodFullKey) {
			this.methodFullKey = methodFullKey;
		}

		public String getMethodFullKey() {
			return methodFullKey;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof MethodRefHolder && methodFullKey.equals(((MethodRefHolder) other).methodFullKey);
		}

		@Override
		public int hashCode() {
			return methodFullKey.hashCode();
		}

		@Override
		public String toString() {
			return methodFullKey;
		}
	}

	private static final class ScannerContext implements IScannerContext<MethodRefHolder> {
		private final String[] basePackage;
		/**
		 * Maps annotation name to member keys; filled only through put, so a name with no match
		 * has no entry until the caller adds one.
		 */
		private final Map<String, Set<MethodRefHolder>> context = new HashMap<>();
		/**
		 * Class names of the members that matched.
		 */
		private final Set<String> typeNames = new HashSet<>();

		ScannerContext(String[] basePackage) {
			this.basePackage = basePackage;
		}

		@Override
		public Set<String> getTypeNames() {
			return typeNames;
		}

		@Override
		public String[] getBasePackage() {
			return basePackage;
		}

		@Override
		public void put(String key, MethodRefHolder value) {
			context.computeIfAbsent(key, k -> new HashSet<>()).add(value);
			// The class part of the key is everything before its first '#'.
			typeNames.add(value.getMethodFullKey().substring(0, value.getMethodFullKey().indexOf('#')));
		}

		@Override
		public Map<String, Set<MethodRefHolder>> getContext() {
			return context;
		}

		/**
		 * Turns a class resource name into a class name: "a/b/C.class" gives "a.b.C".
		 */
		@Override
		public String stripAllPrefix(String name) {
			// Expects a name ending in .class, which findClassNames checks before calling.
			return name.substring(0, name.length() - CLASS_SUFFIX.length()).replace('/', '.');
		}
	}
}
