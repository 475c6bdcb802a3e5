/*
 * Endpoint provider that also scans against an ExchangeRuntime and accepts class-keyed context
 * resources.
 */
package in.net.talnomex.instinct.config;

import in.net.talnomex.instinct.ExchangeRuntime;

import java.util.Map;

public interface IScanner extends IExchangeComponentProviders {

	void scan(ExchangeRuntime runtime);

	void setResourceHolder(Map<Class, Object> holder);

}
