package in.net.talnomex.instinct;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Hands out each runtime's one channel builder, so each channel id is built once.
 */
final class ChannelBuilderFactory {

	private static final Map<ExchangeRuntime, AChannelBuilder> BUILDERS = Collections.synchronizedMap(new WeakHashMap<>());

	private ChannelBuilderFactory() {
	}

	static AChannelBuilder getDefaultEnhancedChannelBuilder(ExchangeRuntime runtime) {
		return BUILDERS.computeIfAbsent(runtime, EnhancedChannelBuilder::new);
	}
}
