package in.net.talnomex.instinct.channel;

import in.net.talnomex.instinct.ExchangeRuntime;
import in.net.talnomex.instinct.GenClassHolder;
import in.net.talnomex.instinct.annotation.TODO;
import in.net.talnomex.instinct.common.DefaultSubscriberResponseHander;
import in.net.talnomex.instinct.common.PubSubEndpointHolder;
import in.net.talnomex.instinct.common.SubscribeEndpointHolder;
import in.net.talnomex.instinct.error.ISubscriberErrorHandler;
import in.net.talnomex.instinct.error.SubscriberExecutionException;
import in.net.talnomex.instinct.util.ReflectionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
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
 * Works at runtime and generates {@link IChannel} implementation classes, wrapped in a {@link ChannelHolder}, for
 * the annotated publisher and subscriber endpoints.
 * 
 */
public abstract class RuntimeChannelBuilder extends AbstractChannelBuilder {
	/**
	 * @param runtime
	 * 		reference to {@link ExchangeRuntime} object.
	 */
	protected RuntimeChannelBuilder(ExchangeRuntime runtime) {
		super(runtime);
	}


	private static final Logger	            LOGGER				= LoggerFactory.getLogger(RuntimeChannelBuilder.class);

	/**
	 * pool of instances of {@link IChannel} implementation class, for different channels.<br>
	 * key is channel id.
	 */
	protected Map<String, IChannel>	   channelImpl	        = new HashMap<>();

	/**
	 * key is generated class name (channel id followed by "$Impl").
	 */
	protected Map<String, CtClass>	    ctClassPool			= new HashMap<>();

	private boolean isAssignableRelation(Class cl1, Class cl2){
		return ReflectionUtils.isAssignableRelation(cl1, cl2);
	}

	/**
	 * filters out the subscribers which are the same method as the publisher or belong to its class hierarchy.
	 * 
	 * @param subscriberEndpoints
	 * @param publishEndpoint
	 * @return
	 */
	private Collection<PubSubEndpointHolder> filterEndpoints(
	 Collection<PubSubEndpointHolder> subscriberEndpoints, PubSubEndpointHolder publishEndpoint) {

		Collection<PubSubEndpointHolder> subEndpoints = new LinkedList<PubSubEndpointHolder>();
		for (PubSubEndpointHolder subMeths : subscriberEndpoints) {
			// A subscriber is skipped only when all three hold: the classes are related by
			// assignability, the method name matches and the parameter count matches. A LinkedList
			// keeps the input order, which fixes each subscriber's index in the generated class.
			if (isAssignableRelation(publishEndpoint.getEndpoint().getDeclaringClass(),
			 subMeths.getEndpoint().getDeclaringClass())

			 && publishEndpoint.getEndpoint().getName().equals(subMeths.getEndpoint()
			 .getName())

			 && (publishEndpoint.getEndpoint().getJavaMethod().getParameterTypes().length
			 == subMeths.getEndpoint().getJavaMethod().getParameterTypes().length)) {
				LOGGER
				 .warn("configured publisher:{}, and subscriber:{}, either are same methods"
				  + " or belong to same class hierarchy, hence skipping this subscriber config.",
				  publishEndpoint.getEndpoint().getJavaMethod(), subMeths.getEndpoint().getJavaMethod());
				continue;
			} else {
				subEndpoints.add(subMeths);
			}
		}
		return subEndpoints;
	}

	/**
	 * returns channel from pool, if present, else returns null.
	 * 
	 * @param channelId
	 * @return
	 */
	protected IChannel getChannelImplFromPool(String channelId) {
		// Returns null when no channel has been built for channelId.
		return channelImpl.get(channelId);
	}
	

	/**
	 * @param runtime
	 *            {@link ExchangeRuntime} instance
	 * @param publishEndpoint
	 *            publisher endpoint.
	 * @param subscriberEndpoints
	 *            subscriber endpoints for given channelId.
	 * @return Channel generated for channel id
	 * @throws Exception
	 */
	protected IChannel getChannelImpl(ExchangeRuntime runtime, PubSubEndpointHolder publishEndpoint,
	 Collection<PubSubEndpointHolder> subscriberEndpoints) throws Exception {
		final String channelId = publishEndpoint.getChannelId();
		// A channel is built once per channel id; later calls return the pooled instance, whatever
		// endpoints they pass.
		if (channelImpl.containsKey(channelId)) {
			return channelImpl.get(channelId);
		}


		Collection<PubSubEndpointHolder> subEndpoints = filterEndpoints(subscriberEndpoints, publishEndpoint);

		// The generated constructor takes one SubscribeEndpointHolder per subscriber, so the
		// lookup signature is that type repeated subEndpoints.size() times.
		Class<SubscribeEndpointHolder>[] subTypes = new Class[subEndpoints.size()];
		Arrays.fill(subTypes, SubscribeEndpointHolder.class);

		// The argument order equals the iteration order of subEndpoints, the same order used to
		// number the endpoint_N fields.
		Object[] args = subEndpoints.toArray();

		IChannel channel = null;
		Class<? extends IChannel> channelClass = null;

		// This cache is the runtime's class pool and holds the loaded class. Defining the same
		// class name a second time in one class loader fails, so an existing "<channelId>$Impl" is
		// reused instead of regenerated.
		if (getClassPool(runtime).containsKey(channelId + "$Impl")) {
			channelClass = getClassPool(runtime).get(channelId + "$Impl").getClazz();
		} else {
			// Generation uses Javassist's default ClassPool, not the runtime's pool.
			CtClass genCl = createClassFor(channelId, getClassPool(), subEndpoints);
			LOGGER.debug("adding channel class : \"{}\", to class pool", channelId + "$Impl");
			getClassPool(runtime).put(channelId + "$Impl",
			 new GenClassHolder(channelClass = (Class<? extends IChannel>) genCl.toClass(), genCl));
		}

		// local channel.
		ChannelHolder cHolder = new ChannelHolder(channelId, channelClass);
		channel = (IChannel) ReflectionUtils.getInstanceOf(cHolder.getChannelCl(), subTypes, args);
		cHolder.setChannelRef(channel);
		// The holder is registered before the error handlers are set on the channel.
		runtime.addGenChannelHandler(channelId, cHolder);
		int idx = 0;
		for (PubSubEndpointHolder ep : subEndpoints) {
			// The setter names come from addExceptionHandlerGetters and createExHandlerSetter
			// ("set_" + "callSubscriber" + index + "_ex_handler"). idx must follow the same
			// iteration order as createClassFor, so each subscriber's handler lands on its own
			// callSubscriberN. Every generated catch block calls its handler, so these must be set
			// before write is used.
			channel.getClass()
			 .getMethod("set_callSubscriber" + (idx++) + "_ex_handler", ISubscriberErrorHandler.class)
			 .invoke(channel, ep.getErrorHander().getErrorHandler());
		}
		// Storing the instance here makes later calls for this channel id return early.
		channelImpl.put(channelId, channel);
		return channel;
	}

	private ClassPool getClassPool() {
		return ClassPool.getDefault();
	}

	/**
	 * creates (or, if already created before, defrosts and extends) a class implementing {@link IChannel} for the
	 * given channel.<br>
	 * <br>
	 * genertaed class structure will be like :<br>
	 * <code>
	 * public class {@literal <channel_id>$Impl} implements {@literal IChannel}{<br>
	 * 	{@literal <fields as per the no of subscribers>}<br>
	 * {@literal public <channel_id>$Impl(<args>){}}<br>
	 * 	implementation of methods in {@link IChannel}<br>
	 * 	getters and setters for {@link ISubscriberErrorHandler}<br>
	 * }<br>
	 * </code>
	 * 
	 * @param name
	 *            channel_id to be given to generated class.
	 * @param pool
	 *            {@link ClassPool} instance.
	 * @param endpoints_
	 *            subscribers of channel
	 * @return generated class implementing {@link IChannel}
	 * @throws Exception
	 */
	protected CtClass createClassFor(final String name, ClassPool pool,
	 final Collection<PubSubEndpointHolder> endpoints_) throws Exception {

		CtClass subClassImpl = null;
		String className = name + "$Impl";
		try {
			if (ctClassPool.containsKey(className)) {
				subClassImpl = ctClassPool.get(className);
				// toClass() freezes a CtClass, and Javassist refuses to modify a frozen class, so
				// a cached one must be defrosted before members are added.
				subClassImpl.defrost();
			} else {
				ctClassPool.put(className, subClassImpl = pool.makeClass(className));
				subClassImpl.addInterface(pool.get(IChannel.class.getName()));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			// Runtime failures while creating or defrosting the class are rethrown as a checked
			// Exception.
			throw new Exception(e);
		}

		// fields for each endpoint.
		addEndpointFields(pool, subClassImpl, endpoints_);

		// constructor.
		addConstructor(pool, subClassImpl, endpoints_.size());

		// endpoints getter.
		addEndpointsGetter(subClassImpl, endpoints_.size());

		implIsSynthetic(subClassImpl);
		implChannelOpen(subClassImpl);
		implChannelClose(subClassImpl);
		implChannelGetName(subClassImpl, name);
		implChannelLocal(subClassImpl);
		implChannelAddEndpoint(subClassImpl);

		// This goes last: it generates each callSubscriberN (with its handler field, getter and
		// setter) before compiling write(), whose body calls them.
		implChannelWrite(pool, subClassImpl, endpoints_);
		return subClassImpl;
	}

	private void addEndpointsGetter(CtClass subClassImpl, int size) {
		StringBuilder method = new StringBuilder();
		method.append("public ").append(Collection.class.getName())
		 .append(" getEndpointsInChannel(){");
		method.append(Collection.class.getName()).append(" epx_ = new ")
		 .append(LinkedList.class.getName()).append("();");
		for (int i = 0; i < size; ++i) {
			// For size 2 this generates "epx_.add(endpoint_0); epx_.add(endpoint_1); return
			// epx_;". It returns a new list on each call.
			method.append("epx_.add(endpoint_").append(i).append(");");
		}
		method.append("return epx_;}");
		try {
			subClassImpl.addMethod(CtMethod.make(method.toString(), subClassImpl));
		} catch (CannotCompileException e) {
			LOGGER.error(
			 "error while creating getEndpointsInChannel method in channel impl.", e);
			// Compile errors in the generated source are rethrown unchecked, which aborts
			// generation of the whole class.
			throw new RuntimeException(
			 "error while creating getEndpointsInChannel method in channel impl.", e);
		}
	}

	private void implIsSynthetic(CtClass subClassImpl) {
		String methodStr = "public boolean isSynthetic() {return true;}";
		try {
			subClassImpl.addMethod(CtMethod.make( methodStr, subClassImpl));
		} catch (CannotCompileException e) {
			LOGGER.error("error while creating impl for isSynthetic method.", e);
			throw new RuntimeException("error while creating impl for isSynthetic method.", e);
		}
	}

	/**
	 * method used to add class fields for each endpoint.
	 * 
	 * @param pool {@link ClassPool} instance.
	 * @param clazz class to which the field, one for each {@link PubSubEndpointHolder}, must be added.
	 * @param endpoints_ list of endpoints, one field for each.
	 */
	private void addEndpointFields(ClassPool pool, CtClass clazz,
	 final Collection<PubSubEndpointHolder> endpoints_) {
		int index = 0;
		String endpointN = null;
		for (PubSubEndpointHolder endpoint_ : endpoints_) {
			endpointN = "endpoint_" + (index++);
			try {
				clazz.addField(new CtField(pool.get(SubscribeEndpointHolder.class.getName()),
				 endpointN, clazz));
			} catch (CannotCompileException | NotFoundException e) {
				LOGGER.error("error while adding fields in channel", e);
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * adds contructor in given class {@link CtClass}. The constructor has one argument per each {@link PubSubEndpointHolder}
	 * each of which is initialized subsequently.
	 * 
	 * @param pool
	 * @param clazz
	 * @param size
	 *            no of endpoints.
	 */
	private void addConstructor(ClassPool pool, CtClass clazz, int size) {
		StringBuilder bodyBuilder = new StringBuilder();

		int index = 0;
		CtClass[] params = new CtClass[size];
		for (int i = 0; i < size; ++i) {
			try {
				params[i] = pool.get(SubscribeEndpointHolder.class.getName());
			} catch (NotFoundException e1) {
				e1.printStackTrace();
				throw new RuntimeException(e1);
			}
		}
		CtConstructor constr = new CtConstructor(params, clazz);

		{
			// init for fields.
			bodyBuilder.append("{");
			while (index < size) {
				++index;
				// Javassist numbers constructor parameters from $1, while fields start at
				// endpoint_0. For size 2 the body is "{ endpoint_0 = $1; endpoint_1 = $2; }", and
				// size 0 gives "{}".
				bodyBuilder.append("\t\tendpoint_").append(index - 1).append(" = ").append("$")
				 .append(index).append(";\n");
			}
			bodyBuilder.append("}");
		}
		try {
			constr.setBody(bodyBuilder.toString());
			clazz.addConstructor(constr);
		} catch (CannotCompileException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	private void implChannelOpen(CtClass clazz) {
		try {
			// The generated channel is local and does not support isOpen, close, isLocal or
			// addEndpointToChannel; each of them throws UnsupportedOperationException.
			clazz.addMethod(CtMethod
			 .make(
			  "public boolean isOpen(){throw new java.lang.UnsupportedOperationException(\"Not implemented for local channels.\");}\n",
			  clazz));
		} catch (CannotCompileException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	private void implChannelClose(CtClass clazz) {
		try {
			clazz.addMethod(CtMethod
			 .make(
			  "public void close() throws java.io.IOException{throw new java.lang.UnsupportedOperationException(\"Not implemented for local channels.\");}\n",
			  clazz));
		} catch (CannotCompileException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	private void implChannelLocal(CtClass clazz) {
		try {
			clazz
			 .addMethod(CtMethod
			  .make(
			   "public boolean isLocal(){throw new java.lang.UnsupportedOperationException(\"Not implemented for local channels.\");}\n",
			   clazz));
		} catch (CannotCompileException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	private void implChannelAddEndpoint(CtClass clazz) {
		try {
			clazz
			 .addMethod(CtMethod
			  .make(
			   "void addEndpointToChannel("
			    .concat(PubSubEndpointHolder.class.getName())
			    .concat(
			     " endpoint){throw new java.lang.UnsupportedOperationException(\"Not implemented for local channels.\");}\n"),
			   clazz));
		} catch (CannotCompileException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * implements getName() method.
	 * 
	 * @param clazz
	 *            class to implement method on.
	 */
	private void implChannelGetName(CtClass clazz, String channelName) {
		try {
			clazz.addMethod(CtMethod
			 .make("public String getName(){return \"" + channelName + "\";}", clazz));
		} catch (CannotCompileException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * implements the write method of the channel interface.
	 * 
	 * @param pool
	 *            {@link ClassPool} object.
	 * @param clazz
	 *            class to implement write method on.
	 * @param endpoints_
	 * @throws Exception
	 */
	protected void implChannelWrite(ClassPool pool, CtClass clazz,
	 final Collection<PubSubEndpointHolder> endpoints_) throws Exception {

		StringBuilder builder = new StringBuilder();

		try {
			builder.append("public void write(Object param) {\n");
			int index = 0;
			for (PubSubEndpointHolder endpoint : endpoints_) {
				// getSubscriberCall adds a private method and returns its name. For two
				// subscribers the body reads "callSubscriber0(param); callSubscriber1(param);", in
				// endpoint order.
				builder.append(this.getSubscriberCall(pool, index, clazz, endpoint)).append(
				 "(").append("param);\n");
				++index;
			}
		} finally {
			builder.append("}\n");
		}
		try {
			clazz.addMethod(CtMethod.make(builder.toString(), clazz));
		} catch (CannotCompileException e) {
			e.printStackTrace();
			throw new Exception(e);
		}
	}

	/**
	 * @param pool
	 *            {@link ClassPool} object.
	 * @param index
	 *            index of call in statement list.
	 * @param clazz
	 *            declaring class
	 * @param endpoint
	 *            endpoint object.
	 * @return name of the generated method.
	 */
	@TODO(todo="check if exception handling is requested during startup, if no then remove try/catch block.")
	protected final String getSubscriberCall(ClassPool pool, int index, CtClass clazz,
	 final PubSubEndpointHolder endpoint) {

		final String endpointVar = "endpoint_" + index;
		final String retVal = "r_";
		StringBuilder builder = new StringBuilder();

		final String methodName = "callSubscriber".concat(index + "");

		builder.append("private final void ").append(methodName)
		 .append("(Object param){\n");

		// This null check sits outside the try block. A missing instance therefore throws straight
		// out of write() instead of going to the subscriber's error handler, and the later
		// subscribers in write() are not called.
		builder.append("\tif(").append(endpointVar).append(".getInstanceRef() == null){\n");

		builder.append(
		 "throw new RuntimeException(\"instance reference is not available for invocation.\");")
		 .append("}");

		builder.append("\ttry{\n");

		// copy
		builder.append("\tfinal ").append(SubscribeEndpointHolder.class.getName()).append(" ")
		 .append(endpointVar).append(" = ").append("this.").append(endpointVar).append(";\n");

		// invoke.
		builder.append("\tfinal Object ").append(retVal).append(" = ").append(endpointVar)
		 .append(".getEndpoint().invoke(\n");
		builder.append("\t\t").append(endpointVar).append(".getInstanceRef(), new Object[]{param});\n");

		// pass the result to a non-default response handler.
		builder.append("\tif (").append(endpointVar).append(".getResponseHandler() != null\n");
		// Only a handler whose exact class is DefaultSubscriberResponseHander is skipped; a
		// subclass of it still receives the return value.
		builder.append("\t\t\t").append("&& ! ").append(endpointVar).append(".getResponseHandler().getClass()\n");
		builder.append("\t\t\t").append(".equals(")
		 .append(DefaultSubscriberResponseHander.class.getName()).append(".class)) {\n");
		builder.append("\t\t").append(endpointVar).append(".getResponseHandler().handle(")
		 .append(retVal).append(");\n");
		builder.append("\t}\n");

		// Exceptions thrown by the invocation or by the response handler go to this subscriber's
		// own error handler, wrapped together with the argument, endpoint and instance.
		builder.append("\t} catch(Exception e){\n");
		builder.append("\t\t" + addExceptionHandlerGetters(pool, methodName, clazz) + "().handleError(new "
		 + SubscriberExecutionException.class.getName() + "(e, param, " + endpointVar
		 + ".getEndpoint(), " + endpointVar + ".getInstanceRef()));");
		builder.append("\t}\n");

		// closure of method body.
		builder.append("}\n");
		try {
			clazz.addMethod(CtMethod.make(builder.toString(), clazz));
		} catch (CannotCompileException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return methodName;
	}

	/**
	 * adds the field {@link ISubscriberErrorHandler} and adds its getter and setter.<br>
	 * the returned string is the get method name.
	 * 
	 * @param pool
	 *            {@link ClassPool} object.
	 * @param forMethod
	 *            for which method exception handler needed.
	 * @param clazz
	 *            class to which field must be added.
	 * @return
	 */
	private String addExceptionHandlerGetters(ClassPool pool, String forMethod, CtClass clazz) {

		CtField field = null;
		try {
			field = new CtField(pool.get(ISubscriberErrorHandler.class.getName()), forMethod + "_ex_handler", clazz);
			clazz.addField(field);
		} catch (CannotCompileException | NotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		String getterName = null;
		try {
			// A null parameter array gives a getter with no parameters,
			// "get_<forMethod>_ex_handler()". Its name is returned so the catch block can call it.
			CtMethod getter = new CtMethod(pool.get(ISubscriberErrorHandler.class.getName()),
			 getterName = "get_" + forMethod + "_ex_handler", null, clazz);

			getter.setBody("return " + forMethod + "_ex_handler;");
			clazz.addMethod(getter);
		} catch (NotFoundException | CannotCompileException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		try {
			clazz.addMethod(CtMethod.make(createExHandlerSetter(forMethod), clazz));
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return getterName;
	}

	/**
	 * @param forMethod
	 * @return setter method source.
	 */
	private String createExHandlerSetter(String forMethod) {
		StringBuilder builder = new StringBuilder();
		builder.append("public void set_" + forMethod + "_ex_handler(")
		 .append(ISubscriberErrorHandler.class.getName()).append(" param) {");
		builder.append(
		 new StringBuilder().append(forMethod).append("_ex_handler").append(" = ")
		  .append("param;").toString());
		builder.append("}");
		return builder.toString();
	}
}
