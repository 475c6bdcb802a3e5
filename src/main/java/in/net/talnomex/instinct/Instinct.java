package in.net.talnomex.instinct;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import in.net.talnomex.instinct.annotation.TODO;
import in.net.talnomex.instinct.channel.ChannelHolder;
import in.net.talnomex.instinct.config.EventBusConfiguration;
import in.net.talnomex.instinct.config.IScanner;
import in.net.talnomex.instinct.config.TypeScanner;
import in.net.talnomex.instinct.error.BeanTypeNotPresent;
import in.net.talnomex.instinct.error.IllegalConfigurationException;

import java.util.Arrays;

import org.slf4j.LoggerFactory;

/**
 * 
 * A binary exchange aiding asynchronous messaging between applications.
 * 
 *
 */
@TODO(todo="maintain merged or unique instances of this class in a VM as per request.")
public class Instinct implements IExchange {

	private final static org.slf4j.Logger LOGGER;

	static {
		// Both system properties are read once, when the class loads. If reading them fails, the
		// defaults apply: logging is configured and the level is left unchanged.
		boolean skip = false;
		String logLevel = null;
		try {
			skip = Boolean.valueOf(System.getProperty("skipInstinctLogger"));
			logLevel = System.getProperty("InstinctLoggerLevel");
		} catch (Exception e) {
		}
		if (!skip) {
			// Must be set before LOGGER is created below. Logback reads this property only when it
			// first initialises.
			System.setProperty("logback.configurationFile", "in/net/talnomex/logback.xml");
			if (logLevel != null && !logLevel.isEmpty()) {
				// This cast requires logback to be the slf4j binding.
				ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory
						.getLogger(Logger.ROOT_LOGGER_NAME);
				// Matching is case-insensitive against INFO, DEBUG, TRACE, WARN and ERROR. Any
				// other value, e.g. "verbose", falls back to INFO.
				root.setLevel(logLevel.equalsIgnoreCase(Level.INFO.toString()) ? Level.INFO
						: logLevel.equalsIgnoreCase(Level.DEBUG.toString()) ? Level.DEBUG
								: logLevel.equalsIgnoreCase(Level.TRACE.toString()) ? Level.TRACE
										: logLevel.equalsIgnoreCase(Level.WARN.toString()) ? Level.WARN
												: logLevel.equalsIgnoreCase(Level.ERROR.toString()) ? Level.ERROR
														: Level.INFO);
			}
		}
		LOGGER = LoggerFactory.getLogger(Instinct.class);
	}

	private final ExchangeRuntime runtime;
	private final String[] basePackage;

	public Instinct()   {
		// With no base package, scanner() returns an empty TypeScanner.
		this((String[]) null);
	}

	public Instinct(String[] basePackage)  {
		this(basePackage, new EventBusConfiguration());
	}

	private Instinct(String[] basePackage, EventBusConfiguration configuration_) {
		LOGGER.info("***********************Instinct setup begin***********************");
		this.basePackage = basePackage;
		// The runtime constructor calls back scanner() on this provider, so basePackage has to be
		// assigned first.
		runtime = Capability.Capabilities.getDefaultExchangeCapability(this, configuration_);
		// Runs only after runtime construction, including scanning, has finished.
		runtime.postInit();
		LOGGER.info("***********************Instinct setup complete***********************");
	}

	/**
	 * Returns an empty TypeScanner when no base package is given, or when the scan finds nothing
	 * and continueOnFail is set. An empty scan without continueOnFail throws.
	 */
	IScanner scanner(boolean continueOnFail) {
		if (basePackage != null)  {
			TypeScanner typeScanner = new TypeScanner(basePackage);
			if (typeScanner.isInstinctAnnotationMapEmpty()) {
				if (continueOnFail) return new TypeScanner();
				throw new IllegalConfigurationException("No Publisher found in base package, either "
						+ "annotate/configure publishers in base packages {" + Arrays.toString(basePackage) 
						+ "}, or configure CONTINUE_IF_BASE_PACKAGE_SCAN_FAIL"
						+ " property to continue");
			} else {
				return typeScanner;
			}
		}
		return new TypeScanner();
	}

	/**
	 * Writes the message to the exchange's channel of that id, as if a publisher had returned it.
	 *
	 * @throws IllegalArgumentException when no channel of that id was built at start-up
	 */
	@SuppressWarnings("unchecked")
	public void publish(Object message, String channelId) {
		final ChannelHolder channel = runtime.genChannels.get(channelId);
		if (channel == null) {
			throw new IllegalArgumentException("no channel with id \"" + channelId + "\" in this exchange.");
		}
		channel.getChannelRef().write(message);
	}
	
	
	/**
	 * 
	 * This method can return a misfitting error, if bean requested type not loaded by Instinct.
	 * Make sure the bean class is passed via base package in Instinct constructor.
	 * 
	 * @param beanType 
	 * @param singleton
	 * @return C
	 */
	public <C> C getBeanInstance(Class<C> beanType, boolean singleton)   {
		// BeanTypeNotPresent is wrapped so callers need not declare it.
		try {
			return runtime.getBeanInstance(beanType, singleton);
		} catch (BeanTypeNotPresent e) {
			throw new RuntimeException(e);
		}
	}


	@TODO(todo="to add this feature.") @Deprecated
	@Override
	public boolean hasPendingMessages() {
		return false;
	}


	/**
	 * Ends the exchange's dispatching: publisher methods still return their values, but nothing is
	 * delivered asynchronously any more, and the exchange's consumer threads end.
	 */
	@Override
	public void shutdown() {
		runtime.shutdown();
	}

}
