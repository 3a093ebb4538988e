/*
 * Base for commands that run inside the current transaction. The final process method is a fixed
 * template: it pushes the command on the transaction and runs execute between acquireLocks and
 * releaseLocks only while the status is ACCEPTED. Otherwise it logs a skip or turns a refusal into
 * a reject, then pops the command. Subclasses supply the lock hooks, execute, logger and name, and
 * may call skipExecution or refuseExecution beforehand to change the outcome. Static fields hold
 * service providers shared by all commands, and commands can nest through parentCommand.
 */
package com.ixvalio.st.commands;

import com.ixvalio.ibus.checking.MessageCheckingProvider;
import com.ixvalio.ibus.enriching.MessageEnricher;
import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.ibus.executiongroup.ExecutionGroupManager;
import com.ixvalio.ibus.instruments.InstrumentProvider;
import com.ixvalio.ibus.ordercontrol.OrderController;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.usermgt.UsersManager;

import org.slf4j.Logger;

public abstract class Command {

    public static UsersManager usersManager;
    public static MessageCheckingProvider messageCheckingProvider;
    public static OrderController orderController;
    public static InstrumentProvider instrumentProvider;
    public static MessageEnricher messageEnricher;

    protected enum CommandStatus {
        ACCEPTED,SKIPPED,REFUSED;
    }

    /** instance fields  */

    protected CommandStatus execCode = CommandStatus.ACCEPTED;
    /**
     * Set only by skipExecution or refuseExecution; stays null while the command is accepted.
     */
    protected String noExecReason;
    protected ExecutionGroupLock executionGroupLock;
    protected AbstractTransaction transaction;
    /**
     * Set by either reject variant, and read by callers through isCommandRejected after process.
     */
    protected boolean commandRejected;
    protected Command parentCommand;

    public Command getParentCommand() {
        return parentCommand;
    }

    public void setParentCommand(Command aCommand) {
        this.parentCommand = aCommand;
    }

    /**
     * Follows parent links recursively until one is null; for child, then batch, then null, it
     * returns the batch command.
     */
    public Command getRootCommand(){
        if (parentCommand == null)
            return this;
        return parentCommand.getRootCommand();
    }

    public boolean isBatchOrderCommand(){return false;}

    /**
     * Status calls overwrite one another, so a skip followed by a refusal ends REFUSED with the
     * refusal's reason.
     */
    protected void skipExecution(String aReason) {
        this.execCode = CommandStatus.SKIPPED;
        this.noExecReason = aReason;
    }

    public boolean isSkipped() {
        return (execCode == CommandStatus.SKIPPED)?true:false;
    }

    public boolean isRefused() {
        return (execCode == CommandStatus.REFUSED)?true:false;
    }

    protected void refuseExecution(String aReason) {
        this.execCode = CommandStatus.REFUSED;
        this.noExecReason = aReason;
    }

    public String getNoExecReason() {
        return this.noExecReason;
    }

    /**
     * afterExecute sits in a finally so locks are released even when execute throws. The outer
     * catch also covers failures in acquireLocks and routes them to reject. afterProcess runs on
     * every branch, keeping the push and pop paired.
     */
    public final void process() {
        traceCommandEntering();
        beforeProcess();
        // The status is read once here, so a skip or refusal set during execute triggers no
        // notification.
        if (canExecute()) {
            try {
                beforeExecute();
                try {
                    execute();
                } finally {
                    afterExecute();
                }
            } catch(Throwable t) {
                getLog().error("Failed to execute command", t);
                reject(t);
            }
        } else if(isSkipped()) {
            notifySkipped();
        } else if(isRefused()) {
            notifyRefused();
        }
        afterProcess();
    }

    protected void traceCommandEntering(){
        if (this.getLog().isDebugEnabled()) {
            this.getLog().debug("Processing command " + getName());
        }
    }

    protected void beforeExecute() {
        acquireLocks();
    }

    protected void afterExecute() {
        releaseLocks();
    }

    protected abstract void acquireLocks();
    protected abstract void releaseLocks();
    protected abstract void execute();
    protected abstract Logger getLog();

    public abstract String getName();

    public final boolean canExecute() {
        if (this.execCode == CommandStatus.ACCEPTED)
            return true;
        return false;
    }

    private final void beforeProcess() {
        // Going through getTransaction also caches the transaction field that subclasses later use
        // directly.
        getTransaction().pushCommand(this);
    }

    private final void afterProcess() {
        getTransaction().popCommand();
    }

    public AbstractTransaction getTransaction() {
        // Binds lazily to the thread's current transaction on first use and keeps that one
        // afterward.
        if(transaction == null) {
            transaction = AbstractTransaction.getCurrent();
        }
        return transaction;
    }

    protected void notifySkipped() {
        this.getLog().warn("Command skipped (" + getNoExecReason() + ") : " + this.toString());
    }

    protected void notifyRefused() {
        // A refusal reuses reject, so a subclass that overrides reject, for example to send a
        // report, handles refusals the same way.
        reject(getNoExecReason());
    }

    public void reject(Throwable aT) {
        commandRejected=true;
        getLog().error("Failed to execute command. Reason: ", aT);
    }

    public void reject(String aReason) {
        commandRejected=true;
        getLog().error("Failed to execute command. Reason: " + aReason);
    }

    public boolean isOrderCommand() {
        return false;
    }

    @Override
    public final String toString() {
        return getName();
    }

    public void setExecutionGroupLock(ExecutionGroupLock aGroupLock) {
        // A null argument is replaced by ExecutionGroupManager.NULL, so after any call the getter
        // returns a non-null lock; before the first call the field is still null.
        if (aGroupLock==null)
            executionGroupLock = ExecutionGroupManager.NULL;
        else
            executionGroupLock = aGroupLock;
    }

    public ExecutionGroupLock getExecutionGroupLock() {
        return executionGroupLock;
    }

    public boolean isCommandRejected() {
        return commandRejected;
    }
}
