/*
 * Base for user-request commands on MessageCommand; its lock hooks do nothing, so no locks are
 * taken unless a subclass overrides them.
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.messages.Message;
import com.ixvalio.st.commands.MessageCommand;

public abstract class UserCommand<T extends Message> extends MessageCommand<T> {
    public UserCommand(T message) {
        super(message);
    }

    @Override
    protected void acquireLocks() {
    }

    @Override
    protected void releaseLocks() {
    }
}
