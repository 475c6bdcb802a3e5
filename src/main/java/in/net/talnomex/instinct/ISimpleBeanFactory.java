package in.net.talnomex.instinct;

/**
 * Looks up a bean by type, choosing a singleton or not.
 */
public interface ISimpleBeanFactory {

	public <B> B getBean(Class<B> beanType, boolean singleton);
}
