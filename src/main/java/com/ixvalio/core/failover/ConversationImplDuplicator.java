package com.ixvalio.core.failover;

import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.messages.duplicator.ConversationDuplicator;
import com.ixvalio.messages.structures.Conversation;
import com.ixvalio.messages.structures.User;
import com.ixvalio.st.usermgt.UsersManager;
import com.ixvalio.stm.datamodel.ConversationImpl;
import com.ixvalio.stm.datamodel.TransactionalConversation;
import com.ixvalio.stm.transaction.listener.TransactionalFieldListener;

/**
 * Class used to duplicate conversations into transactional conversations.
 */
public class ConversationImplDuplicator extends ConversationDuplicator<ConversationImpl> {

	/**
	 * Create a new TransactionalConversation and fill it with the contents of the
	 * original.
	 *
	 * @param originalConversation
	 *            The initial conversation.
	 * @param executionGroupLock
	 *            The executionGroupLock this TransactionalConversation belongs
	 *            to.
	 * @param conversationTransactionHandler
	 *            The listener of the transactional fields.
	 * @param usersManager
	 *            The users manager used to resolve the owner.
	 * @return The new TransactionalConversation.
	 */
	public static ConversationImpl createTransactionalConversation(Conversation originalConversation,
			ExecutionGroupLock executionGroupLock,
			TransactionalFieldListener<TransactionalConversation> conversationTransactionHandler,
			UsersManager usersManager) {
		// The new conversation is bound to the given execution group lock and reports its field
		// changes to the given listener; only the copy is transactional, the original is left as
		// is.
		ConversationImpl newTransactionalConversation = new ConversationImpl(executionGroupLock, conversationTransactionHandler);

		// The owner is set first from the users manager, so the copy holds the manager's User
		// rather than the one carried by the original; a null owner on the original fails here.
		fillOwner(originalConversation, usersManager, newTransactionalConversation);
		// The overridden fillOwner below is a no-op, so copyFields leaves the owner set above in
		// place.
		instance.copyFields(originalConversation, newTransactionalConversation, true);

		return newTransactionalConversation;
	}

	/**
	 * Left empty so that copyFields never overwrites the owner resolved through the users manager.
	 */
	@Override
	protected void fillOwner(Conversation original, ConversationImpl copy, boolean checkIsSet) {
		// owner is set from the users manager instead
	}

	/**
	 * set owner.
	 *
	 * @param strategy
	 *            The original conversation holding the owner.
	 * @param usersManager
	 *            The usersManager.
	 * @param conversationImpl
	 *            The conversation receiving the owner.
	 */
	private static void fillOwner(Conversation strategy, UsersManager usersManager, ConversationImpl conversationImpl) {
		// Only the user ID is taken from the original owner; the User itself is looked up again.
		User owner = usersManager.getUser(strategy.getOwner().getUserID());
		conversationImpl.setOwner(owner);

	}

}
