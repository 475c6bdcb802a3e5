package in.net.talnomex.instinct.config;

/**
 * A configuration error, as handed to each ConfigurationErrorHandler.
 */
public class ConfigurationError {
}
