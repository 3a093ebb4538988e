/*
 * Runs a generic RPC carried in an RPCRequest. The named bean is fetched from the static
 * beanProvider, and the one public method with the requested name is found by reflection and
 * invoked with the request's arguments. The result is wrapped in an OK RPCResponse addressed back
 * to the sender. Any failure in validation, lookup, invocation or sending ends in reject, which
 * logs it and sends a KO response carrying the reason. The command takes no locks of its own;
 * instead, each invocation synchronizes on the bean itself.
 */
package com.ixvalio.st.commands.rpc;

import com.ixvalio.ibus.rpc.MessageRoutingAware;
import com.ixvalio.ibus.rpc.RPCBeanProvider;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.Quantity;
import com.ixvalio.messages.fields.Status;
import com.ixvalio.messages.structures.RPCRequest;
import com.ixvalio.messages.structures.RPCResponse;
import com.ixvalio.services.ServiceException;
import com.ixvalio.st.commands.MessageCommand;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RPCRequests:
 * <ol>
 * <li>represent generic RPC invocation on specific bean</li>
 * <li>have distinct approach to acquiring locks - which is decided by the
 * beans type implementer itself</li>
 * </ol>
 */
public class RPCRequestCommand extends MessageCommand<RPCRequest> {

    private static final String NAME = "RPCRequestCommand";
    private static final Logger log  = LoggerFactory.getLogger(NAME);

    /**
     * Static and shared by every request; if it is still null, onRPCRequest throws a
     * ServiceException, which execute turns into a KO reply.
     */
    public static RPCBeanProvider beanProvider;

    public RPCRequestCommand(final RPCRequest rpcRequest) {
        super(rpcRequest);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    /**
     * Left empty on purpose: concurrency is handled per bean by the synchronized block in
     * onRPCRequest, not by command-level locks.
     */
    @Override
    protected void acquireLocks() {
    }

    @Override
    protected void releaseLocks() {
    }

    @Override
    protected void execute() {
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("Receiving ")
                    .append(message).toString());
        }

        RPCResponse response;
        // Catching Throwable means any failure, including an Error raised by the bean, becomes a
        // KO reply to the caller instead of escaping the command.
        try {
            response = onRPCRequest(message);
        } catch (Throwable e) {
            reject(e);
            return;
        }

        // The reply targets the original sender, and the request's custom fields are copied so the
        // caller can correlate the response with its request.
        response.getMessageRouting().setTargetSubID(
                message.getMessageRouting().getSenderSubID());
        response.copyCustomFieldsFrom(message);

        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("Responding ")
                    .append(response).toString());
        }
        // If sending the OK response fails, the failure is logged and reject then sends a KO
        // response through the same transaction.
        try {
            this.transaction.sendMessage(response);
        } catch (Exception ex) {
            log.error(new StringBuilder("Failed responsing: ")
                    .append(response).toString());
            reject(ex);

        }
    }

    @Override
    public void reject(final Throwable e) {
        log.error(new StringBuilder("Rejected: ")
                .append(e).append(": ").append(message).toString(), e);
        // The KO reason carries only the exception's message, while the full stack trace goes to
        // the log.
        sendReject(e.getMessage());
    }

    @Override
    public void reject(final String reason) {
        log.error(new StringBuilder("Rejected: ")
                .append(reason).append(": ").append(message).toString());
        sendReject(reason);
    }

    /**
     * The KO response carries only the request ID, the sender as target, status KO and the reason;
     * unlike the OK path, custom fields are not copied.
     */
    private void sendReject(final String reason) {
        final RPCResponse response = STMessageFactory
                .newRPCResponse(message.getRPCRequestID());
        response.getMessageRouting().setTargetSubID(
                message.getMessageRouting().getSenderSubID());
        response.setStatus(Status.KO());
        response.setReason(reason);
        this.transaction.sendMessage(response);
    }

    /**
     * Executes the actual RPC retrieving bean under specific name through the
     * RPCBeanProvider.
     * 
     * @param request
     *            the RPCRequest provided by caller
     * @return RPCResponse will be passed back to involved parties
     */
    public RPCResponse onRPCRequest(final RPCRequest request) {
        // Checks run in order: provider, then request ID, bean name and method name. Each one
        // throws, and execute converts the exception into a KO reply.
        if (beanProvider == null) {
            throw new ServiceException(new StringBuilder("IBus ")
                    .append(RPCBeanProvider.class.getSimpleName())
                    .append(" not provided").toString());
        }

        if (request.getRPCRequestID() == null) {
            throw new IllegalArgumentException("RPCRequestID is missing");
        }
        if (request.getBeanName() == null) {
            throw new IllegalArgumentException("BeanName is missing");
        }
        if (request.getMethod() == null) {
            throw new IllegalArgumentException("Method is missing");
        }

        final Object bean = beanProvider.getBean(request.getBeanName());
        // The trace is built before the method lookup so that every later error message can
        // include the method, its arguments and the bean.
        final String methodTrace = invokationTrace(request, bean);
        final Method meth = findMethod(bean.getClass(), request.getMethod());
        Object returnValue;
        try {
            // A static method is invoked with a null target; an instance method is invoked on the
            // bean.
            final Object dest = Modifier.isStatic(meth.getModifiers()) ? null
                    : bean;
            if (log.isDebugEnabled()) {
                log.debug(new StringBuilder("User #")
                        .append(request.getMessageRouting().getSenderSubID())
                        .append(" ").append(methodTrace).toString());
            }

            /**
             * Thread-safe invocation of method on provided bean
             */
            synchronized (bean) {
                // The routing is set and the method is invoked under the same bean monitor, so a
                // concurrent request cannot replace the routing between the two steps.
                if (bean instanceof MessageRoutingAware) {
                    ((MessageRoutingAware) bean)
                            .setMessageRouting(request.getMessageRouting());
                }

                returnValue = meth.invoke(dest,
                        buildParameters(request.getArguments()));
            }
        } catch (final InvocationTargetException ite) {
            // The InvocationTargetException is unwrapped so the message shows the bean method's
            // own exception. Other reflection failures, such as a wrong argument count or argument
            // types, fall to the generic branch below. Both are rethrown as
            // IllegalArgumentException including the trace.
            throw new IllegalArgumentException(
                    new StringBuilder("Failed invoking ").append(methodTrace)
                            .append(": ").append(ite.getTargetException().getMessage())
                            .toString(), ite.getTargetException());
        } catch (final Exception e) {
            throw new IllegalArgumentException(new StringBuilder(
                    "Failed invoking ").append(methodTrace).append(": ")
                    .append(e.getMessage()).toString(), e);
        }

        final RPCResponse response = STMessageFactory.newRPCResponse(request
                .getRPCRequestID());
        response.setStatus(Status.OK());
        // A null return, which includes every void method, leaves the return value unset while the
        // status stays OK.
        if (returnValue != null) {
            response.setReturnValue(returnValue);
        }

        return response;
    }

    /**
     * Builds specific invokeTrace string to keep track of all activities on the
     * system
     * 
     * @param request
     *            the RPCRequest provided by caller
     * @param bean
     *            needed for actual invocation
     * @return invocationTrace as String
     */
    private String invokationTrace(final RPCRequest request, final Object bean) {
        // Example: method setLimit with arguments 5 and "EUR" on bean "limits" of class
        // LimitService gives "method setLimit(5, EUR) on limits (LimitService) ", ending with a
        // trailing space.
        final StringBuilder buf = new StringBuilder();
        buf.append("method ");
        buf.append(request.getMethod());
        buf.append("(");
        boolean first = true;
        for (final Object arg : request.getArguments()) {
            if (!first) {
                buf.append(", ");
            }
            buf.append(toStringObject(arg));
            first = false;
        }
        buf.append(")");
        buf.append(" on ");
        buf.append(request.getBeanName());
        buf.append(" (");
        buf.append(bean.getClass().getSimpleName());
        buf.append(") ");
        return buf.toString();
    }

    /**
     * Although the javadoc sits between them, this annotation applies to toStringObject below.
     */
    @SuppressWarnings({
        "unchecked",
        "rawtypes"
    })
    
    /**
     * Builds invokeTrace string of specific type in order to keep track of all activities on the
     * system
     * 
     * @param value
     *            param from request
     * @return String with Objects list or custom fields of Quantity or Price types.
     */
    private static String toStringObject(final Object value) {
        // A null argument yields null, which the StringBuilder in invokationTrace appends as the
        // text "null".
        if (value == null) {
            return null;
        }
        // List elements are joined with "|" and nested lists are flattened recursively: for
        // example, 1, [2, 3] gives "1|2|3", and an empty list gives "".
        if (value instanceof List) {
            String buf = "";
            boolean first = true;
            for (final Object obj : (List) value) {
                if (!first) {
                    buf = new StringBuilder(buf).append("|").toString();
                }
                buf = new StringBuilder(buf).append(toStringObject(obj)).toString();
                first = false;
            }
            return buf;
        } else if (value instanceof Quantity) {
            return ((Quantity) value).niceString();
        } else if (value instanceof Price) {
            return ((Price) value).niceString();
        }
        return String.valueOf(value);
    }

    /**
     * Finds method in accordance with provided parameters 
     * 
     * @param cls
     *            the class of bean where to find a method
     * @param methodName
     *            the method needs to be found
     * @return Method object
     */
    private Method findMethod(final Class<? extends Object> cls,
            final String methodName) {
        int count = 0;
        Method ret = null;
        // Overloads are counted, so a bean with two public update methods makes count 2, and the
        // request is rejected below. Inherited public methods, including those of Object, can also
        // match.
        for (final Method meth : cls.getMethods()) {
            if (Modifier.isPublic(meth.getModifiers())
                    && meth.getName().equals(methodName)) {
                ret = meth;
                count++;
            }
        }

        if (ret == null) {
            throw new IllegalArgumentException(
                    new StringBuilder(String.valueOf(methodName))
                            .append(" public method does not exist on ")
                            .append(cls).toString());
        } else if (count > 1) {
            throw new IllegalArgumentException(
                    new StringBuilder("There are ")
                            .append(count)
                            .append(" public methods with name '")
                            .append(methodName)
                            .append("' on ")
                            .append(cls.getName())
                            .append(". For RPC invocations, public method names must be unique")
                            .toString());
        }

        return ret;
    }

    
    /**
     * Returns list of parameters as object array 
     * 
     * @param arguments
     *            the list of objects from message
     * @return array of provided objects
     */
    private Object[] buildParameters(final List<Object> arguments) {
        // Keeps the argument order of the message, which must match the parameter order of the
        // single method found by findMethod.
        return arguments.toArray(new Object[0]);
    }
}
