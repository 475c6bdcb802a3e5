package in.net.talnomex.instinct;

public abstract class IBeanFactory  implements ISimpleBeanFactory {


	/**
	 * MessageTransporter checks this before calling getBean, and treats false as "not held".
	 */
	protected abstract <B> boolean containsBean(Class<B> beanType);

	/**
	 * 
	 * This method can return a misfitting error, if bean requested type not loaded by Instinct.
	 * Make sure the bean class is passed via base package in Instinct constructor.
	 * 
	 * @param beanType 
	 * @return
	 * @throws Exception
	 */
	protected abstract <B> B getBean(Class<B> beanType) throws Exception;
	
	
	/**
	 * override decides whether an existing bean of the same type may be replaced.
	 */
	abstract <B> void addBean(Class<B> beanType, B beanRef, boolean override);
}
