/*
 * Wraps a subscriber method in a Javassist-generated class whose override runs an event filter on
 * the first argument before the real method. enhanceSubscriber creates the filter, then builds one
 * of two classes. Hybrid subscribers get a proxy that extends a class from runtime.genClassPool
 * and forwards to the existing instance; the others get a subclass of the method's declaring class
 * that calls super. Each generated class gets a filter field and setter, and the proxy also gets a
 * TO_POINTER field and a setImpl setter; these are added before the method, whose source refers to
 * them. After the class is loaded and instantiated, the filter (and, for hybrids, the wrapped
 * instance) is injected through those setters, and the new object becomes the subscriber's
 * instance.
 */
package in.net.talnomex.instinct;

import in.net.talnomex.instinct.common.SubscribeEndpointHolder;
import in.net.talnomex.instinct.error.ApplicationSetupException;
import in.net.talnomex.instinct.filter.Expression;
import in.net.talnomex.instinct.util.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * runtime, getFactoryMetaData and getInstanceWithUserFactory are inherited, since none is declared
 * in this class.
 */
class SubscriberEnhancer extends AbstractEnhancer{

	private static final Logger LOGGER = LoggerFactory.getLogger(SubscriberEnhancer.class);
	
	/**
	 * Spacer used when building assignments in generated setter source.
	 */
	protected static final String ASSIGN = " = ";

	SubscriberEnhancer(ExchangeRuntime runtime) {
		super(runtime);
	}

	/**
	 * Does nothing for a null subscriber or a null event filter; failures in filter creation,
	 * class generation and setter calls are thrown as unchecked exceptions.
	 */
	void enhanceSubscriber(SubscribeEndpointHolder subscriber) {
		if(subscriber!=null && subscriber.getEventFilter()!=null){
			Class<? extends AbstractEventFilter> filter = subscriber.getEventFilter().getFilterClass(); 
			// DUMMY_EVENT_FILTER is the default eventFilter of Subscribe, so a subscriber without
			// a filter keeps its original instance.
			if(filter.equals(AbstractEventFilter.DUMMY_EVENT_FILTER.class)){
				LOGGER.debug("no enhancement required for dummy event filter:{}",subscriber.getEndpoint());
				return;
			}
			AbstractEventFilter filterRef = null;

			try{
				if(subscriber.getEventFilter().isExpressionFilter()){
					try{
						// Expression filters are built through a constructor taking one
						// Expression, made from the filter's engine type and description.
						filterRef = ReflectionUtils.getInstanceOf(filter, new Class[]{Expression.class}, new Object[]{Expression.getExpression(subscriber.getEventFilter().getEngineType(),subscriber.getEventFilter().getDesc())}); 
					}catch(Exception e){
						LOGGER.error("exception occured while setting subscriber filter reference for ::: {}",subscriber.getEndpoint(),e);
						// The cause is only logged here, not chained; the outer catch then wraps
						// this exception once more.
						throw new RuntimeException("exception occured while setting subscriber filter reference.");
					}
				}else{
					try{
						// Other filters are created by ReflectionUtils with no constructor
						// arguments.
						filterRef = ReflectionUtils.getInstanceOf(filter); 
					}catch(Exception e){
						throw new RuntimeException("exception while instantiating filter class",e);
					}
				}
			}catch(Exception e){
				throw new RuntimeException("exception while instantiating filter class",e);
			}
			
			CtClass cl = null;
			GenClassHolder genCl = null;
			// A hybrid subscriber's instance is of a class registered in runtime.genClassPool
			// under its name; the proxy extends that class and wraps the instance.
			if(subscriber.isHybrid()){
				genCl = runtime.genClassPool.get(subscriber.getInstanceRef().getClass().getName());
				cl = updateSubscriber(subscriber, genCl);
			}else{
				Class clazz = subscriber.getEndpoint().getDeclaringClass();
				cl = updateSubscriber(subscriber, clazz);	
			}
			// The new instance's filter field starts as null, so the setter call below must happen
			// before any event reaches it, or the guard would throw NullPointerException.
			Object instance = getInstance(subscriber, cl);
			try {
				// The name matches the generated setter: channel "c1" gives
				// setc1_filter(AbstractEventFilter).
				instance.getClass().getMethod("set"+subscriber.getChannelId()+"_filter",AbstractEventFilter.class).invoke(instance, filterRef);
			} catch (IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | NoSuchMethodException
					| SecurityException e) {
				throw new RuntimeException(e);
			}
			if(subscriber.isHybrid()){
				try{
				// getMethod needs setImpl with exactly genCl.clazz as its parameter type, which is
				// how addProxySetter generates it.
				instance.getClass().getMethod("setImpl",genCl.clazz).invoke(instance, subscriber.getInstanceRef());
				}catch(IllegalAccessException | IllegalArgumentException| InvocationTargetException | NoSuchMethodException| SecurityException e){
					throw new RuntimeException("exception while setting reference of subscriber instance in proxy.",e);
				}
			}
			
			// From here the holder refers to the filtering object rather than the original
			// instance.
			subscriber.setInstanceRef(instance);
		}
	}

	/**
	 * Loads the generated class, then creates it with the user's bean factory when one is
	 * configured for that class, falling back to reflection.
	 */
	private Object getInstance(SubscribeEndpointHolder subscriber, CtClass cl) {
		Class clazz = null;
		try {
			// A compile or class-definition failure is rethrown as ApplicationSetupException.
			clazz = cl.toClass();
		} catch (CannotCompileException e1) {
			throw new ApplicationSetupException(e1);
		}
		ExchangeRuntime.UserBeanFactoryHandler.BeanFactoryMetaData beanFactConf = getFactoryMetaData(clazz);
		
		// A factory entry with no factory methods counts as none, so reflection is used.
		if(beanFactConf!=null && beanFactConf.factoryMethods!=null && beanFactConf.factoryMethods.length!=0 ){
			return getInstanceWithUserFactory(beanFactConf, clazz);
		}
		
		try {
			return ReflectionUtils.getInstanceOf(clazz );
		} catch (Exception e) {
			throw new RuntimeException("exception while creating instance of enhanced subscriber class:"+subscriber.getEndpoint(),e);
		}
	}

	/**
	 * Builds the guard inserted at the start of the method. For channel "c1" on a void method it
	 * gives "if(!this.c1_filter.filterEvent($1)){return;}". A rejected event yields the return
	 * type's default value from non-void methods: null, 0 or false.
	 */
	private String getFilterInvocation(SubscribeEndpointHolder ep){
		StringBuilder builder = new StringBuilder();	
		// $1 is Javassist's name for the first parameter, so only the first argument reaches
		// filterEvent.
		builder.append("if(!this.").append(ep.getChannelId()).append("_filter.filterEvent($1)){");		
		Class type = ep.getEndpoint().getReturnType();
		// boolean is tested before isPrimitive because "(boolean)0" does not compile; an int
		// method gets "return (int)0;" and a String method gets "return null;".
		builder.append(type.equals(void.class)?"return;":type.equals(boolean.class)?"return false;":type.isPrimitive()?"return ("+type.getName()+")0;":"return null;");
		builder.append("}");
		return builder.toString();
	}
	
	/**
	 * The proxy is named <generated class>$<channel id>$<method>$ProxyImpl and extends the
	 * generated class. It holds the real instance in TO_POINTER.
	 */
	private CtClass updateSubscriber(SubscribeEndpointHolder subscriber, GenClassHolder genCl) {
		// The default pool is shared by all calls, so each generated name must be unique;
		// getEndpointName adds the channel and the method name.
		ClassPool pool = ClassPool.getDefault();
		// Generated class "a.Gen", channel "c1" and method "onEvent" give
		// "a.Gen$c1$onEvent$ProxyImpl".
		CtClass cl = pool.makeClass(genCl.clazz.getName()+getEndpointName(subscriber)+"$ProxyImpl");
		try {
			// Extending the generated class keeps the proxy assignable wherever that type is
			// expected.
			cl.setSuperclass(pool.get(genCl.clazz.getName()));
			cl.setModifiers(Modifier.PUBLIC);
		} catch (CannotCompileException | NotFoundException e) {
			throw new RuntimeException(e);
		}
		// Fields and setters are added before updateMethod because the method source refers to
		// TO_POINTER and the filter field, and Javassist compiles it against the class as it
		// stands.
		addProxyField(genCl, pool, cl, subscriber);
		addFilterField(pool, cl, subscriber);	
		updateMethod(pool, cl, subscriber, true);
		return cl;
	}

	private void addProxyField(GenClassHolder genCl, ClassPool pool,
			CtClass cl, SubscribeEndpointHolder subscriber) {
		try{
			cl.addField(new CtField(pool.get(genCl.clazz.getName()),"TO_POINTER",cl));
			
		}catch(CannotCompileException | NotFoundException e){
			throw new RuntimeException("exception while adding generated implementation definition in proxy.", e);
		}
		addProxySetter(genCl, pool, cl);
	}

	private void addProxySetter(GenClassHolder genCl, ClassPool pool, CtClass cl) {
		StringBuilder builder = new StringBuilder();
		// For "a.Gen" the source is "public void setImpl(a.Gen in_){ this.TO_POINTER = in_; }",
		// which enhanceSubscriber calls after loading.
		builder.append("public void setImpl(").append(genCl.clazz.getName()).append(" in_){\n");
		builder.append("this.").append("TO_POINTER").append(ASSIGN).append("in_;\n");
		builder.append("}");
		try{
			cl.addMethod(CtMethod.make(builder.toString(),cl));
		}catch(CannotCompileException e){
			throw new RuntimeException("exception while generating instance setter in proxy: "+genCl.clazz.getSimpleName(),e);}
	}

	private void addFilterField(ClassPool pool, CtClass cl,
			SubscribeEndpointHolder subscriber) {
		try {
			// The channel id becomes part of a field and setter name, so an id that is not valid
			// in a Java identifier makes compiling the setter fail.
			cl.addField(new CtField(pool.get(AbstractEventFilter.class.getName()),subscriber.getChannelId()+"_filter",
					cl));
		} catch (CannotCompileException | NotFoundException e) {
			throw new RuntimeException("exception while adding new filter field in subscriber class:"+subscriber.getEndpoint(),e);
		}
		addFilterSetter(pool, cl, subscriber);
	}

	private void addFilterSetter(ClassPool pool, CtClass cl,
			SubscribeEndpointHolder subscriber) {
		StringBuilder builder = new StringBuilder();
		// Channel "c1" gives "public void
		// setc1_filter(in.net.talnomex.instinct.AbstractEventFilter in){this.c1_filter = in;}".
		builder.append("public void set").append(subscriber.getChannelId()).append("_filter(").append(AbstractEventFilter.class.getName()).append(" in){");
		builder.append("this.").append(subscriber.getChannelId()).append("_filter").append(ASSIGN).append("in;");
		builder.append("}");
		try {
			cl.addMethod(CtMethod.make(builder.toString(),cl));
		} catch (CannotCompileException e) {
			throw new RuntimeException("exception while adding setter for filter for method:"+subscriber.getEndpoint(),e);
		}
	}

	/**
	 * proxyUpdate picks the body: forward to TO_POINTER for proxies, or call super for subclasses;
	 * both get the filter guard in front.
	 */
	private void updateMethod(ClassPool pool, CtClass cl, SubscribeEndpointHolder subscriber, boolean proxyUpdate ) {
		CtMethod method = null;
		CtClass[] params = new CtClass[subscriber.getEndpoint().getJavaMethod().getParameterTypes().length];
		int i = 0;
		// Parameter types are resolved in the pool by name, so the new method's signature matches
		// the endpoint and overrides it in the superclass.
		for(Class type:subscriber.getEndpoint().getParameterTypes()){
			try {
				params[i++] = pool.get(type.getName());
			} catch (NotFoundException e) {
				throw new RuntimeException("error while preparing params to enhance subscriber:"+subscriber.getEndpoint(),e);
			}
		}
		try {
			method = new CtMethod(pool.get(subscriber.getEndpoint().getReturnType().getName()),subscriber.getEndpoint().getName(), params,cl);
		} catch (NotFoundException e1) {
			throw new RuntimeException("error finding subscriber method:"+subscriber.getEndpoint(),e1);
		}
		
		if(proxyUpdate){
			try {
				// For a void method onEvent the body is "{this.TO_POINTER.onEvent($1);}"; non-void
				// methods return the forwarded result.
				method.setBody("{"+(subscriber.getEndpoint().getReturnType().equals(void.class)?"":"return ")+"this.TO_POINTER."+subscriber.getEndpoint().getName()+"($1);}");
				// insertBefore puts the guard ahead of the body, so a rejected event never reaches
				// the wrapped instance.
				method.insertBefore(getFilterInvocation(subscriber));
				cl.addMethod(method);
			} catch (CannotCompileException e) {
				throw new RuntimeException("error while updating subscriber method:"+subscriber.getEndpoint(),e);
			}
		}else{
			try{
				// Calls the inherited implementation, for example "{return super.onEvent($1);}"
				// for a non-void method.
				method.setBody("{"+(subscriber.getEndpoint().getReturnType().equals(void.class)?"":"return ")+"super."+method.getName()+"($1);}");
				method.insertBefore(getFilterInvocation(subscriber));
				cl.addMethod(method);
			}catch (CannotCompileException e) {
				throw new RuntimeException("error while updating/adding filter call:"+subscriber.getEndpoint(),e);
			}
		}
	}

	/**
	 * The subclass is named <declaring class>$<channel id>$<method>$SubClassImpl. It needs no
	 * TO_POINTER since it inherits the subscriber method.
	 */
	private CtClass updateSubscriber(SubscribeEndpointHolder subscriber, Class clazz) {
		ClassPool pool = ClassPool.getDefault();
		// Declaring class "a.Sub", channel "c1" and method "onEvent" give
		// "a.Sub$c1$onEvent$SubClassImpl".
		CtClass cl = pool.makeClass(clazz.getName()+getEndpointName(subscriber)+"$SubClassImpl");
		try {
			cl.setSuperclass(pool.get(clazz.getName()));
			cl.setModifiers(Modifier.PUBLIC);
		} catch (CannotCompileException | NotFoundException e1) {
			throw new RuntimeException("exception while loading sub class for:"+clazz.getName(),e1);
		}
		addFilterField(pool, cl, subscriber);
		updateMethod(pool, cl, subscriber, false);
		return cl;
	}

	/**
	 * Part of a generated class name that tells the endpoint apart from the others of its class.
	 */
	private String getEndpointName(SubscribeEndpointHolder subscriber) {
		// Channel "c1" and method "onEvent" give "$c1$onEvent".
		return "$"+subscriber.getChannelId()+"$"+subscriber.getEndpoint().getName();
	}
}
