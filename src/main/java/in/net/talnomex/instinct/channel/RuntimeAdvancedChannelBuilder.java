/*
 * Generates an IChannel class at run time with Javassist for each publisher channel id, and caches
 * both the class and one instance of it. getChannelImpl splits subscribers into PUB_SUB and P2P
 * lists, sorts each by configured order and drops subscribers that match the publisher. It then
 * passes the merged list to createClassFor, which adds a field, a callSubscriber method and
 * error-handler members per subscriber, plus a constructor and a write(Object) method that calls
 * them. The same merged list, in the same order, supplies the constructor arguments and the
 * reflective setter calls, so member names and $n parameter positions line up.
 */
package in.net.talnomex.instinct.channel;

import in.net.talnomex.instinct.ExchangeRuntime;
import in.net.talnomex.instinct.GenClassHolder;
import in.net.talnomex.instinct.annotation.Subscribe;
import in.net.talnomex.instinct.annotation.TODO;
import in.net.talnomex.instinct.common.DefaultSubscriberResponseHander;
import in.net.talnomex.instinct.common.MultiAccessIndexHandler;
import in.net.talnomex.instinct.common.PubSubEndpointHolder;
import in.net.talnomex.instinct.common.SubscribeEndpointHolder;
import in.net.talnomex.instinct.error.ISubscriberErrorHandler;
import in.net.talnomex.instinct.error.SubscriberExecutionException;
import in.net.talnomex.instinct.util.ReflectionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class has the capability of processing pojo endpoint with defined
 * publisher to subscriber configuration.
 * 
 *
 */
public abstract class RuntimeAdvancedChannelBuilder extends
		AbstractChannelBuilder {

	private final static Logger LOGGER = LoggerFactory
			.getLogger(RuntimeAdvancedChannelBuilder.class);
	/**
	 * store generated Channel Implementation, later used for complete channel
	 * construction from channel id..
	 */
	protected Map<String, IChannel> channelImpl = new HashMap<String, IChannel>();

	/**
	 * in-memory pool for internal usage.
	 */
	protected Map<String, CtClass> ctClassPool = new HashMap<String, CtClass>();

	/**
	 * this constructor will show full potential of this class, that is create
	 * intermediary channel with each subscribe...publish specification.
	 * 
	 * @param runtime
	 */
	protected RuntimeAdvancedChannelBuilder(final ExchangeRuntime runtime) {
		super(runtime);
	}

	/**
	 * True when ReflectionUtils reports the two declaring classes as related by assignment;
	 * filterEndpoints uses it as one of its three tests for dropping a subscriber.
	 */
	private boolean isAssignableRelation(final Class publishClass,
			final Class subscribeClass) {
		return ReflectionUtils.isAssignableRelation(publishClass, subscribeClass);
	}

	/**
	 * get channel impl of local pub/sub chain from pool.
	 * 
	 * @param channelName
	 * @return
	 */
	protected IChannel getChannelImplFromPool(String channelName) {
		// Returns the instance cached by getChannelImpl, or null when no channel was built for
		// that name.
		return this.channelImpl.get(channelName);
	}

	/**
	 * get/create channel impl of local pub/sub chain.
	 * 
	 * @param runtime
	 * @param publishEndpoint
	 * @param subscriberEndpoints
	 * @return
	 * @throws Exception
	 */
	protected IChannel getChannelImpl(final ExchangeRuntime runtime,
			final PubSubEndpointHolder publishEndpoint,
			final Collection<PubSubEndpointHolder> subscriberEndpoints)
			throws Exception {
		// The publisher's channel id keys channelImpl, the runtime class pool (with "$Impl"
		// appended) and the generated getName value.
		final String channelId = publishEndpoint.getChannelId();
		// A later request for the same id returns the first instance, so a different subscriber
		// collection passed for that id has no effect.
		if (this.channelImpl.containsKey(channelId)) {
			return this.channelImpl.get(channelId);
		}
		// PUB_SUB subscribers come first, then P2P, each sorted by order; this iteration order
		// fixes the constructor argument positions below.
		final List<EndpointHolderWrapper> endpoints = this
				.processEndpointList(subscriberEndpoints, publishEndpoint);
		// Every generated constructor parameter is a SubscribeEndpointHolder, one per subscriber;
		// with no subscribers this is an empty array and the constructor takes no arguments.
		Class[] subTypes = new Class[endpoints.size()];
		Arrays.fill(subTypes, SubscribeEndpointHolder.class);

		final SubscribeEndpointHolder[] args = new SubscribeEndpointHolder[endpoints
				.size()];
		// args follows the merged order, matching the $1, $2, … assignments that addConstructor
		// generates.
		int i = 0;
		for (EndpointHolderWrapper wr : endpoints) {
			args[i++] = wr.getEndpointHolder();
		}

		Class<? extends IChannel> channelClass = null;
		// A class already generated for this id is reused rather than generated and loaded again.
		if (getClassPool(runtime).containsKey(channelId + "$Impl")) {
			channelClass = getClassPool(runtime).get(channelId + "$Impl").getClazz();
		} else {
			CtClass genCl = this.createClassFor(channelId, this.getClassPool(),
						endpoints);
			LOGGER.debug("adding channel class : \"{}\", to class pool", channelId + "$Impl" );
			// toClass loads the class, after which Javassist freezes the CtClass; createClassFor
			// defrosts a kept CtClass before adding to it again.
			getClassPool(runtime).put(channelId + "$Impl",
					new GenClassHolder((channelClass = (Class<? extends IChannel>) genCl.toClass()), genCl));
		}
		final ChannelHolder cHolder = new ChannelHolder(channelId, channelClass);
		// The constructor is selected by subTypes, and each holder in args lands in its
		// endpoint_<id>X<order> field.
		final IChannel channel = (IChannel) ReflectionUtils.getInstanceOf(
				cHolder.getChannelCl(), subTypes, args);
		cHolder.setChannelRef(channel);
		runtime.addGenChannelHandler(channelId, cHolder);

		int idx = 0;
		// Setter name follows addExceptionHandlerGetters: id 0 and order 2 give
		// set_callSubscriber0X2_ex_handler. The setter is public, so getMethod finds it.
		for (EndpointHolderWrapper ep : endpoints) {
			// TODO: do it only if defined.
			channel.getClass()
					.getMethod(
							"set_callSubscriber" + ep.getId() + "X"
									+ ep.getOrder() + "_ex_handler",
							ISubscriberErrorHandler.class)
					.invoke(channel,
							ep.getEndpointHolder().getErrorHander()
									.getErrorHandler());
		}

		// Cached only after every setter call succeeded; if a step throws, channelImpl is
		// unchanged, though the class and the runtime handler may already be registered.
		this.channelImpl.put(channelId, channel);
		return channel;
	}

	/**
	 * process list of subscriber endpoint holder.
	 * 
	 * @param subscriberEndpoints
	 * @param publishEndpoint
	 * @return
	 */
	private List<EndpointHolderWrapper> processEndpointList(
			final Collection<PubSubEndpointHolder> subscriberEndpoints,
			final PubSubEndpointHolder publishEndpoint) {
		// Because PUB_SUB holders are filtered into merged before P2P holders, write() calls every
		// PUB_SUB subscriber before reaching any P2P block.
		final List<SubscribeEndpointHolder> pubSubs = new LinkedList<SubscribeEndpointHolder>();
		final List<SubscribeEndpointHolder> p2ps = new LinkedList<SubscribeEndpointHolder>();
		final List<EndpointHolderWrapper> merged = new LinkedList<EndpointHolderWrapper>();
		sortEndpoints(subscriberEndpoints, pubSubs, p2ps);
		filterEndpoints(pubSubs, publishEndpoint, merged);
		filterEndpoints(p2ps, publishEndpoint, merged);
		return merged;
	}

	/**
	 * sort endpoints according to order in configured.
	 * 
	 * @param subscriberEndpoints
	 * @param pubSubs
	 * @param p2ps
	 */
	private void sortEndpoints(
			final Collection<PubSubEndpointHolder> subscriberEndpoints,
			final List<SubscribeEndpointHolder> pubSubs,
			final List<SubscribeEndpointHolder> p2ps) {
		SubscribeEndpointHolder h = null;
		// Each holder must be a SubscribeEndpointHolder or the cast throws ClassCastException; a
		// holder whose mode is neither PUB_SUB nor P2P is dropped.
		for (PubSubEndpointHolder holder : subscriberEndpoints) {
			h = ((SubscribeEndpointHolder) holder);
			if (Subscribe.ComMode.PUB_SUB.equals(h.getComModel().mode())) {
				pubSubs.add(h);
			} else if (Subscribe.ComMode.P2P.equals(h.getComModel().mode())) {
				p2ps.add(h);
			}
		}
		// Collections.sort is stable, so subscribers with equal order keep their incoming order.
		Collections.sort(pubSubs, getEndpointComparator());
		Collections.sort(p2ps, getEndpointComparator());
	}

	/**
	 * get comparator for sorting endpoints as per configured order of
	 * configuration.
	 * 
	 * @return
	 */
	private Comparator<SubscribeEndpointHolder> getEndpointComparator() {
		// Order 0 means unordered and sorts after every non-zero order, while non-zero orders sort
		// ascending; for example, orders 0, 3, 1 become 1, 3, 0.
		return new Comparator<SubscribeEndpointHolder>() {

			@Override
			public int compare(SubscribeEndpointHolder t,
					SubscribeEndpointHolder f) {
				// t is unordered and f is ordered, so t goes later.
				if (0 == t.getComModel().order() && 0 != f.getComModel().order()) {
					return 1;
				} else if (t.getComModel().order() == f.getComModel().order()) {
					return 0;
				} else if (t.getComModel().order() < f.getComModel().order()
						&& f.getComModel().order() != 0) {
					return -1;
				} else if (t.getComModel().order() > f.getComModel().order()
						&& f.getComModel().order() != 0) {
					return 1;
				}
				// Reached only when t is non-zero and f is 0, so t goes first.
				return -1;
			}
		};
	}

	/**
	 * filter out any invalid configured endpoint in subscriber list.
	 * 
	 * @param subscriberEndpoints
	 * @param publishEndpoint
	 * @param merged
	 */
	private void filterEndpoints(
			final List<SubscribeEndpointHolder> subscriberEndpoints,
			final PubSubEndpointHolder publishEndpoint,
			final List<EndpointHolderWrapper> merged) {
		// A subscriber is skipped only when all three tests hold: its declaring class is related
		// to the publisher's, it has the same method name and it has the same parameter count.
		// This catches the publisher method itself.
		Iterator<SubscribeEndpointHolder> itr = subscriberEndpoints.iterator();
		SubscribeEndpointHolder holder = null;
		while (itr.hasNext()) {
			holder = itr.next();
			if (this.isAssignableRelation(publishEndpoint.getEndpoint()
					.getDeclaringClass(), holder.getEndpoint()
					.getDeclaringClass())
					&& publishEndpoint
							.getEndpoint()
							.getName()
							.equals(holder.getEndpoint().getName())
					&& publishEndpoint.getEndpoint().getJavaMethod()
							.getParameterTypes().length == holder.getEndpoint()
							.getJavaMethod().getParameterTypes().length) {
				LOGGER.warn(
						"configured publisher:{}, and subscriber:{},"
								+ " either are same methods or belong to same class hierarchy,"
								+ " hence skipping this subscriber config.",
						publishEndpoint.getEndpoint().getJavaMethod(),
						holder.getEndpoint().getJavaMethod());
				continue;
			}
			// The id is the current merged size, so ids stay unique across both calls even when
			// orders repeat, and P2P ids continue after the last PUB_SUB id.
			merged.add(new EndpointHolderWrapper(holder, merged.size(), holder
					.getComModel().order(), holder.getComModel().mode()));

		}
	}

	/**
	 * Javassist's default pool is shared across the JVM, so generated names depend on channel ids
	 * being distinct.
	 */
	private ClassPool getClassPool() {
		// TODO: find way to create own class pool and also maintain one per
		// class...
		return ClassPool.getDefault();
	}

	private CtClass createClassFor(final String name, final ClassPool pool,
			final List<EndpointHolderWrapper> endpoints) throws Exception {
		CtClass subClassImpl = null;
		final String className = name + "$Impl";
		try {
			// A CtClass kept from an earlier build is defrosted so members can be added to it;
			// otherwise a new one is made and given the IChannel interface.
			if (ctClassPool.containsKey(className)) {
				subClassImpl = ctClassPool.get(className);
				subClassImpl.defrost();
			} else {
				ctClassPool.put(className, subClassImpl = pool
						.makeClass(className));
				subClassImpl.addInterface(pool.get(IChannel.class.getName()));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			// Javassist runtime errors are wrapped in a checked Exception, which getChannelImpl
			// passes on.
			throw new Exception(e);
		}

		// Order matters because Javassist compiles source as soon as it is added. Fields and
		// p2p_index must exist before code that references them, and implChannelWrite adds the
		// callSubscriber methods before compiling write itself.
		addEndpointFields(pool, subClassImpl, endpoints);
		addConstructor(pool, subClassImpl, endpoints);
		addEndpointsGetter(subClassImpl, endpoints);
		addGlobalP2PCounter(pool, subClassImpl, getP2PCounts(endpoints));
		implIsSynthetic(subClassImpl);
		implChannelOpen(subClassImpl);
		implChannelClose(subClassImpl);
		implChannelGetName(subClassImpl, name);
		implChannelLocal(subClassImpl);
		implChannelAddEndpoint(subClassImpl);
		implChannelWrite(pool, subClassImpl, endpoints);
		return subClassImpl;
	}

	/**
	 * add getEndpointsInChannel method.
	 * 
	 * @param subClassImpl
	 * @param endpoints
	 */
	private void addEndpointsGetter(CtClass subClassImpl,
			List<EndpointHolderWrapper> endpoints) {
		// The generated getEndpointsInChannel returns a new LinkedList of the endpoint fields in
		// merged order, for example epx_.add(endpoint_0X2); epx_.add(endpoint_1X0);.
		final StringBuilder method = new StringBuilder();
		method.append("public " + Collection.class.getName()
				+ " getEndpointsInChannel(){");
		method.append(Collection.class.getName() + " epx_ = new "
				+ LinkedList.class.getName() + "();");
		for (EndpointHolderWrapper wrapper : endpoints) {
			method.append("epx_.add(endpoint_" + wrapper.getId() + "X"
					+ wrapper.getOrder() + ");");
		}
		method.append("return epx_;}");
		try {
			subClassImpl.addMethod(CtMethod.make(method.toString(),
					subClassImpl));
		} catch (CannotCompileException e) {
			final String errMsg = "error while creating getEndpointsInChannel method in channel impl.";
			LOGGER.error(errMsg, e);
			throw new RuntimeException(errMsg, e);
		}
	}

	/**
	 * implementation for isSynthetic method.
	 * 
	 * @param subClassImpl
	 */
	private void implIsSynthetic(CtClass subClassImpl) {
		// The generated isSynthetic returns true unconditionally.
		final String methodStr = "public boolean isSynthetic() {return true;}";
		try {
			subClassImpl.addMethod(CtMethod.make(methodStr, subClassImpl));
		} catch (CannotCompileException e) {
			final String errMsg = "error while creating impl for isSynthetic method.";
			LOGGER.error(errMsg, e);
			throw new RuntimeException(errMsg, e);
		}
	}

	/**
	 * add endpoint fields.
	 * 
	 * @param pool
	 * @param clazz
	 * @param endpoints
	 */
	private void addEndpointFields(final ClassPool pool, final CtClass clazz,
			final List<EndpointHolderWrapper> endpoints) {
		String endpointN = null;
		for (EndpointHolderWrapper endpoint : endpoints) {
			// For example, id 1 and order 0 give endpoint_1X0; the id alone already makes these
			// names distinct.
			endpointN = "endpoint_" + endpoint.getId() + "X"
					+ endpoint.getOrder();
			LOGGER.debug("endpoint name added : {}", endpointN);
			try {
				// Fields start null and are assigned only by the generated constructor.
				clazz.addField(CtField.make("private "
						+ SubscribeEndpointHolder.class.getName() + " "
						+ endpointN + " = null;", clazz));
			} catch (CannotCompileException e) {
				LOGGER.error("error while adding fields in channel", e);
				throw new RuntimeException(e);
			}
		}

	}

	/**
	 * add constructor to auto instantiate void-packets with required
	 * endpoints.argument structure.
	 * 
	 * @param pool
	 * @param clazz
	 * @param endpoints
	 */
	private void addConstructor(final ClassPool pool, final CtClass clazz,
			final List<EndpointHolderWrapper> endpoints) {
		final StringBuilder bodyBuilder = new StringBuilder();
		int index = 0;
		// One SubscribeEndpointHolder parameter per subscriber, matching the subTypes array
		// getChannelImpl uses.
		CtClass[] params = new CtClass[endpoints.size()];
		for (int i = 0; i < endpoints.size(); i++) {
			try {
				params[i] = pool.get(SubscribeEndpointHolder.class.getName());
			} catch (NotFoundException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		final CtConstructor constr = new CtConstructor(params, clazz);
		bodyBuilder.append("{");
		for (EndpointHolderWrapper wrapper : endpoints) {
			// In Javassist source, $1, $2, … name the constructor parameters, and the
			// pre-increment gives the first endpoint $1. Two endpoints yield endpoint_0X1 = $1;
			// endpoint_1X0 = $2;.
			bodyBuilder.append("\t\tendpoint_" + wrapper.getId() + "X"
					+ wrapper.getOrder() + " = " + "$" + ++index + ";\n");
		}
		bodyBuilder.append("}");
		try {
			constr.setBody(bodyBuilder.toString());
			clazz.addConstructor(constr);
		} catch (CannotCompileException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * isOpen
	 * 
	 * @param clazz
	 */
	private void implChannelOpen(final CtClass clazz) {
		// isOpen, close, isLocal and addEndpointToChannel are all generated to throw
		// UnsupportedOperationException, so only write, getName, getEndpointsInChannel and
		// isSynthetic return normally.
		final String body = "public boolean isOpen(){throw new java.lang.UnsupportedOperationException(\"Not implemented for local channels.\");}\n";
		try {
			clazz.addMethod(CtMethod.make(body, clazz));
		} catch (CannotCompileException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * implementation of close, throws {@link UnsupportedOperationException}
	 * for local channels.
	 * 
	 * @param clazz
	 */
	private void implChannelClose(final CtClass clazz) {
		final String body = "public void close() throws java.io.IOException{throw new java.lang.UnsupportedOperationException(\"Not implemented for local channels.\");}\n";
		try {
			clazz.addMethod(CtMethod.make(body, clazz));
		} catch (CannotCompileException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * implementation of isLocal method.
	 * 
	 * @param clazz
	 */
	private void implChannelLocal(final CtClass clazz) {
		final String body = "public boolean isLocal(){throw new java.lang.UnsupportedOperationException(\"Not implemented for local channels.\");}\n";
		try {
			clazz.addMethod(CtMethod.make(body, clazz));
		} catch (CannotCompileException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * implementation for defined channels, i.e. is not supported method.
	 * 
	 * @param clazz
	 */
	private void implChannelAddEndpoint(final CtClass clazz) {
		// Subscribers are fixed when the class is generated, so adding one afterwards fails at
		// call time.
		final String body = "void addEndpointToChannel("
				+ PubSubEndpointHolder.class.getName()
				+ " endpoint){throw new java.lang.UnsupportedOperationException(\"Not implemented for local channels.\");}\n";
		try {
			clazz.addMethod(CtMethod.make(body, clazz));
		} catch (CannotCompileException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * get name of channel.
	 * 
	 * @param clazz
	 * @param channelName
	 */
	private void implChannelGetName(final CtClass clazz,
			final String channelName) {
		// The channel id is pasted into a string literal of the generated source, so getName
		// returns the id the class was built for.
		final String body = "public String getName(){return \"" + channelName
				+ "\";}";
		try {
			clazz.addMethod(CtMethod.make(body, clazz));
		} catch (CannotCompileException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * channel impl. write to subscriber.
	 * 
	 * @param pool
	 * @param clazz
	 * @param endpoints
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	protected void implChannelWrite(final ClassPool pool, final CtClass clazz,
			final List<EndpointHolderWrapper> endpoints) throws Exception {
		final StringBuilder builder = new StringBuilder();
		String subscriberMethodC = null;
		try {
			// PUB_SUB subscribers become unconditional calls. P2P subscribers are grouped into
			// if(indexC == k) blocks numbered from 1, with a new block opening when the order
			// changes or the order is 0. For example, P2P orders 1, 1, 2, 0 give blocks 1 {a; b},
			// 2 {c} and 3 {d}.
			builder.append("public void write(Object param) {\n");
			boolean counterApp = false;
			int currI = 0, lastI = 0;
			boolean p2p = false, completed = false;
			int order = 0;
			for (EndpointHolderWrapper endpoint : endpoints) {
				subscriberMethodC = getSubscriberCall(pool, clazz, endpoint);
				if (Subscribe.ComMode.P2P == endpoint.getMode()) {
					if (!counterApp) {
						// Emitted once per generated method and only if a P2P subscriber exists,
						// so each write call reads the counter at most once.
						builder.append("int indexC = p2p_index.getAndIncrement();");
						counterApp = true;
					}
					// lastI starts at 0, so the first P2P subscriber always opens block 1,
					// whatever its order.
					if (lastI != (currI = endpoint.getOrder())
							|| currI == 0) {
						// close the previous p2p group before opening a new one
						if (p2p && !completed) {
							builder.append("}");
							p2p = false;
							completed = true;
						}
						p2p = true;
						completed = false;
						builder.append("\nif(indexC == ").append(++order)
								.append("){");
						appendP2PWriter(subscriberMethodC, builder, endpoint);
						lastI = currI;
					} else {
						appendP2PWriter(subscriberMethodC, builder, endpoint);
					}
				} else {
					builder.append(subscriberMethodC).append("(")
							.append("param);\n");
				}
			}
			// Closes the last open P2P block; the finally clause closes the method body.
			if (p2p && !completed) {
				builder.append("}");
			}
		} finally {
			builder.append("}\n");
		}
		try {
			// Compiled only after getSubscriberCall has added every callSubscriber method the body
			// calls.
			clazz.addMethod(CtMethod.make(builder.toString(), clazz));
		} catch (CannotCompileException e) {
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	private void appendComplete(final String subscriberMethodC,
			final StringBuilder builder, EndpointHolderWrapper endpoint,
			int order) {
	}

	/**
	 * Emits the same call text as a PUB_SUB subscriber; only the enclosing if block makes the call
	 * P2P.
	 */
	private void appendP2PWriter(final String forMethod,
			final StringBuilder builder, EndpointHolderWrapper endpoint) {
		builder.append(forMethod).append("(").append("param);\n");
	}

	/**
	 * get subscriber call string.
	 * 
	 * @param pool
	 * @param clazz
	 * @param endpoint
	 * @return
	 */
	@TODO(todo = "check if exception handling is requested during startup, if no then remove try/catch block.")
	protected final String getSubscriberCall(final ClassPool pool,
			final CtClass clazz, EndpointHolderWrapper endpoint) {

		// The names line up: callSubscriber0X2 reads field endpoint_0X2, and its handler members
		// are built from the method name.
		final String endpointVar = "endpoint_" + endpoint.getId() + "X"
				+ endpoint.getOrder();
		final String retVal = "r_";
		final StringBuilder builder = new StringBuilder();
		final String methodName = "callSubscriber"
				.concat(endpoint.getId() + "X" + endpoint.getOrder());
		builder.append("private final void ").append(methodName)
				.append("(Object param){\n");
		// A null instance reference throws before the try, so this RuntimeException bypasses the
		// subscriber's error handler.
		builder.append("\tif(").append(endpointVar).append(".getInstanceRef() == null){\n");
		builder.append("throw new RuntimeException(\"instance reference is not available for invocation.\");");
		builder.append("}");
		builder.append("\ttry{\n");
		// The local final copy has the same name as the field, so the rest of the generated body
		// reads the local.
		builder.append("\tfinal ")
				.append(SubscribeEndpointHolder.class.getName()).append(" ")
				.append(endpointVar).append(" = ").append("this.")
				.append(endpointVar).append(";\n");
		builder.append("\tfinal Object ").append(retVal).append(" = ");
		builder.append(endpointVar).append(".getEndpoint().invoke(\n");
		builder.append("\t\t").append(endpointVar)
				.append(".getInstanceRef(), new Object[]{param});\n");
		// The result reaches the response handler only when one is set and its class is not
		// exactly DefaultSubscriberResponseHander; subclasses of it are still called, since the
		// classes are compared with equals.
		builder.append("\tif (")
				.append(endpointVar)
				.append(".getResponseHandler() != null\n");
		builder.append("\t\t\t&& ! ").append(endpointVar)
				.append(".getResponseHandler().getClass()\n");
		builder.append("\t\t\t.equals(")
				.append(DefaultSubscriberResponseHander.class.getName())
				.append(".class)) {\n");
		builder.append("\t\t").append(endpointVar)
				.append(".getResponseHandler().handle(").append(retVal)
				.append(");\n");
		builder.append("\t}\n");
		builder.append("\t} catch(Exception e){\n");		
		// Exceptions from invoke or the response handler are wrapped with the parameter, endpoint
		// and instance, then passed to the handler from the generated getter; this call also adds
		// that field, getter and setter to clazz.
		builder.append("\t\t"+this.addExceptionHandlerGetters(pool, methodName, clazz) + "().handleError(new " + SubscriberExecutionException.class.getName() + "(e, param, "+endpointVar+".getEndpoint(), "+endpointVar+".getInstanceRef()"+"));");
		builder.append("\t}\n");
		builder.append("}\n");
		try {
			clazz.addMethod(CtMethod.make(builder.toString(), clazz));
		} catch (CannotCompileException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Returns only the name; implChannelWrite appends (param); to it.
		return methodName;
	}

	/**
	 * return number of P2P distributed.
	 * 
	 * @param endpoints
	 * @return
	 */
	private int getP2PCounts(final List<EndpointHolderWrapper> endpoints) {
		// Each P2P block of write() is counted, as write() opens them: on a change of order and
		// for every order-0 subscriber. The count sizes p2p_index.
		int counter = 0, lastOrder = 0;

		// Example: P2P orders 1, 1, 2, 0 count 3, one per block that write() generates; PUB_SUB
		// subscribers are not counted.
		for (EndpointHolderWrapper holder : endpoints) {
			if (Subscribe.ComMode.P2P.equals(holder.getMode())) {
				if (lastOrder != holder.getOrder() || holder.getOrder() == 0) {
					counter++;
				}
				lastOrder = holder.getOrder();
			}
		}
		return counter;
	}

	/**
	 * add global P2P index counter field.
	 * 
	 * @param pool
	 * @param clazz
	 * @param size
	 */
	private void addGlobalP2PCounter(final ClassPool pool, final CtClass clazz,
			long size) {
		try {
			// Built with the block count as a long literal, such as 3L; write() compares the
			// counter's values with block numbers 1 through that count.
			clazz.addField(CtField.make("private "
					+ MultiAccessIndexHandler.class.getName() + " p2p_index = new "
					+ MultiAccessIndexHandler.class.getName() + "(" + size
					+ "L);", clazz));
		} catch (CannotCompileException e) {
			LOGGER.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * adds exception getter/setter and handles generation of fields related to
	 * specific subscriber method.
	 * 
	 * @param pool
	 * @param forMethod
	 * @param clazz
	 * @return
	 */
	private String addExceptionHandlerGetters(final ClassPool pool,
			final String forMethod, final CtClass clazz) {
		String getterName = null;
		try {
			// Field, getter and setter names derive from forMethod, for example
			// callSubscriber0X2_ex_handler, get_callSubscriber0X2_ex_handler and
			// set_callSubscriber0X2_ex_handler.
			clazz.addField(CtField.make("private "
					+ ISubscriberErrorHandler.class.getName() + " "
					+ forMethod + "_ex_handler = null;", clazz));
		} catch (CannotCompileException e) {

			e.printStackTrace();
			throw new RuntimeException(e);
		}

		try {
			// A null parameter array gives a getter that takes no arguments.
			CtMethod getter = new CtMethod(pool.get(ISubscriberErrorHandler.class.getName()),
					(getterName = "get_" + forMethod + "_ex_handler"), null, clazz);
			getter.setBody("return " + forMethod + "_ex_handler;");
			 clazz.addMethod(getter);
		} catch (NotFoundException
				| CannotCompileException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		try {
			// The setter must be public for getChannelImpl to reach it through Class.getMethod.
			clazz.addMethod(CtMethod.make(this.createExHandlerSetter(forMethod), clazz));
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
		return getterName;
	}
	
	/**
	 * get setter String.
	 * @param forMethod
	 * @return
	 */
	private String createExHandlerSetter(final String forMethod) {
		StringBuilder builder = new StringBuilder();
		// Generated source for callSubscriber0X2: public void
		// set_callSubscriber0X2_ex_handler(ISubscriberErrorHandler param)
		// {callSubscriber0X2_ex_handler = param;}.
		builder.append("public void set_" + forMethod+ "_ex_handler(").append(ISubscriberErrorHandler.class.getName()).append(" param) {");
		builder.append(new StringBuilder().append(forMethod).append("_ex_handler").append(" = ").append("param;").toString());
		builder.append("}");
		return builder.toString();
	}

}
