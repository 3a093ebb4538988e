/*
 * Carries out one chat action (start, invite, join, leave or chat) on a conversation held in the
 * shared ConversationBook, then replies to the sender with a ChatActionReport. checkMessage
 * enforces the fields each action type needs. execute runs under the execution group lock inside a
 * persisting transaction and dispatches on the action type. On any throwable it rolls back and
 * rejects with a KO report. The static collaborators are shared by all instances, and a null
 * chatProvider skips authorisation and enrichment. Notifications go to connected users found by
 * expanding distributions through nested user groups, while a static per-conversation set records
 * dismissed users.
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.ibus.chat.ChatProvider;
import com.ixvalio.ibus.executiongroup.ExecutionGroupProvider;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.ChatActionType;
import com.ixvalio.messages.fields.ChatNotificationType;
import com.ixvalio.messages.fields.ConversationID;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.EndPointType;
import com.ixvalio.messages.fields.Status;
import com.ixvalio.messages.fields.UserGroupID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ChatAction;
import com.ixvalio.messages.structures.ChatActionReport;
import com.ixvalio.messages.structures.ChatNotification;
import com.ixvalio.messages.structures.Conversation;
import com.ixvalio.messages.structures.Distrib;
import com.ixvalio.messages.structures.DistribEndPoint;
import com.ixvalio.messages.structures.User;
import com.ixvalio.messages.structures.UserGroup;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.messenger.ConversationBook;
import com.ixvalio.st.messenger.MessengerException;
import com.ixvalio.stm.ConversationTransactionHandler;
import com.ixvalio.stm.datamodel.ConversationImpl;
import com.ixvalio.util.DateUtil;
import com.ixvalio.util.concurrent.ConcurrentHashListSet;

import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatActionCommand extends UserCommand<ChatAction> {
	private static final String NAME = "ChatActionCommand";
	private static final Logger log = LoggerFactory.getLogger(NAME);

	/**
	 * Public and static, so these collaborators are set from outside once for all instances;
	 * chatProvider is null-checked at each use, while the other three are used without checks.
	 */
	public static ConversationBook conversationBook;
	public static ChatProvider chatProvider;
	public static ExecutionGroupProvider executionGroupProvider;
	public static ConversationTransactionHandler conversationTransactionHandler;
	// <conversationID,senderID>

	private static final ConcurrentHashListSet<ConversationID, UserID> dismissedPeople = new ConcurrentHashListSet<ConversationID, UserID>();
	/**
	 * Resolved by getConversation or createConversation and read later by sendChatActionReport and
	 * the notification helpers, so each handled action must set it first.
	 */
	private Conversation conversation;

	public ChatActionCommand(ChatAction message) {
		super(message);
	}

	@Override
	protected void checkMessage() {
		super.checkMessage();
		if (!isRefused()) {// perform custom checking only if not already
							// refused by the validation module.
			checkMessageWithMessageCheckingProvider();
		}

		if (isRefused()) {
			return; // refuse execution already fired
		}

		// check mandatory fields
		if (message.getType() == null) {
			refuseExecution("Type is mandatory");
			return;
		}

		// check conditional mandatory fields
		if (message.getType().equals(ChatActionType.START())) {
			// A START names the conversation only by the client's own ID, and the server-side
			// ConversationID is assigned during creation, so it must be absent here.
			if (message.getClientConversationID() == null)
				refuseExecution("ClientConversationID is mandatory");
			if (message.getConversationID() != null)
				refuseExecution("ConversationID must not be set in this message");
		} else if (message.getType().equals(ChatActionType.INVITE())) {
			// Every other action works on an existing conversation, which getConversation resolves
			// by this ConversationID.
			if (message.getConversationID() == null)
				refuseExecution("ConversationID is mandatory");
		} else if (message.getType().equals(ChatActionType.JOIN())) {
			if (message.getConversationID() == null)
				refuseExecution("ConversationID is mandatory");
		} else if (message.getType().equals(ChatActionType.CHAT())) {
			if (message.getConversationID() == null)
				refuseExecution("ConversationID is mandatory");
		} else if (message.getType().equals(ChatActionType.LEAVE())) {
			if (message.getConversationID() == null)
				refuseExecution("ConversationID is mandatory");
		}
	}

	@Override
	protected void execute() {
		// Opened before any change to the conversation, so a failure in the action or while
		// building the report rolls the persisted changes back.
		transaction.beginPersistingTransaction();
		try {

			// The integers matched below correspond to the ChatActionType constants noted on each
			// case; an unmatched value changes nothing before the report is built.
			int actionType = message.getType().getValue();

			switch (actionType) {
			case 0: // START
				createConversation();
				break;
			case 1: // INVITE
				inviteParticipants();
				break;
			case 2: // JOIN
				joinConversation();
				break;
			case 3: // LEAVE
				leaveConversation();
				break;
			case 4: // CHAT
				chat();
				break;
			default:
				break;
			}

			sendChatActionReport();

			transaction.commitPersistingTransaction();
		} catch (Throwable e) {
			log.error("", e);
			transaction.rollbackPersistingTransaction();
			// Only MessengerException texts reach the client; any other failure is reported with
			// the generic Technical Incident reason.
			if (e instanceof MessengerException)
				reject(e.getMessage());
			else
				reject("Technical Incident");
		}

	}

	private void sendChatActionReport() {
		ChatActionReport report = STMessageFactory.newChatActionReport();
		report.setChatActionID(message.getChatActionID());
		// Values come from the resolved conversation rather than the request, so a START reply
		// carries the newly assigned ConversationID.
		report.setClientConversationID(conversation.getClientConversationID());
		report.setConversationID(conversation.getConversationID());
		report.setStatus(Status.OK());
		report.setSubject(conversation.getSubject());
		report.setTime(DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime()));
		report.copyCustomFieldsFrom(conversation);
		report.setType(message.getType());
		report.getMessageRouting().setTargetSubID(sender.getUserID());
		transaction.sendMessage(report);
	}

	private void getConversation() throws MessengerException {
		// The server ConversationID wins; only when it is absent is the conversation found by the
		// sender's ID and ClientConversationID, the pair used at creation.
		if (message.getConversationID() != null)
			conversation = conversationBook.getConversation(message.getConversationID());
		else
			conversation = conversationBook.getConversation(sender.getUserID(), message.getClientConversationID());
		// execute turns this exception into a KO report whose reason is Unknown conversation.
		if (conversation == null)
			throw new MessengerException("Unknown conversation");
	}

	private void createConversation() throws MessengerException {
		// check via the chatProvider if the sender is authorized to create a
		// conversation with regard of the contained distribution
		if (chatProvider != null) {
			if (!chatProvider.isAllowed(sender.getUserID(), message, null)) {
				throw new MessengerException(new StringBuilder("User #").append(sender.getUserID())
						.append("is not allowed to create conversation.").toString());
			}
		}

		// try to generate the conversationID
		ConversationID conversationID = null;
		// If the provider can derive an ID and that conversation already exists, it is reused and
		// the START succeeds without creating anything or re-checking the client ID.
		if (chatProvider != null) {
			conversationID = chatProvider.tryGenerateConversationID(message);
			if (conversationID != null) {
				conversation = conversationBook.getConversation(conversationID);
				if (conversation != null)
					return;// OK send the ChatActionReport
			}
		}

		// create the conversation with a new conversationID
		if (conversationBook.getConversation(sender.getUserID(), message.getClientConversationID()) != null)
			throw new MessengerException("Conversation already exists.");

		// The new conversation is bound to the lock this command holds and to the shared
		// transaction handler.
		conversation = new ConversationImpl(executionGroupLock, conversationTransactionHandler);
		conversation.setClientConversationID(message.getClientConversationID());
		conversation.setOwner(sender);

		// With no provider, or when it returned null, the ID comes from the transactional store's
		// sequence; a provider ID with no matching conversation is used for the new one.
		if (conversationID == null)
			conversation.setConversationID(AbstractTransaction.transactionalStore.getNextConversationID());
		else
			conversation.setConversationID(conversationID);

		conversation.setSubject(message.getSubject());
		conversation.copyCustomFieldsFrom(message);
		// Enriched by chatProvider only when one is configured.
		if (chatProvider != null)
			conversation = chatProvider.enrichConversation(conversation, message);
		// Registered both in the book, so later actions can resolve it, and with the execution
		// group under the lock held by this command.
		conversationBook.addConversation(conversation);
		executionGroupProvider.add(conversation, executionGroupLock);
	}

	private void inviteParticipants() throws MessengerException {
		// Throws Unknown conversation before any permission check if the ID does not resolve.
		getConversation();
		// first check via the chatProvider if the sender is authorized to
		// invite given participants
		Distrib participants;
		if (chatProvider != null) {
			if (!chatProvider.isAllowed(sender.getUserID(), message, conversation)) {
				throw new MessengerException(new StringBuilder("User #").append(sender.getUserID())
						.append("is not allowed to invite people in this conversation.").toString());
			}
			// With a provider, the invitees come from it rather than straight from the request's
			// Distrib.
			participants = chatProvider.getParticipants(message);
		} else {
			participants = message.getDistrib();
		}

		// One timestamp serves both rounds. Existing members are told about the invitees before
		// the list is extended, then the invitees get the merged list; appending first would also
		// send the first round to the invitees.
		DateField now = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());

		// notify the already in participants
		notifyDistrib(sender, now, conversation.getDistrib(), participants, ChatNotificationType.INVITATION(), null);

		// add new participants to the conversation distribution list
		conversation.getDistrib().appendEndPoints(participants.getEndPoints());

		// notify the new participants
		notifyDistrib(sender, now, participants, conversation.getDistrib(), ChatNotificationType.INVITATION(), null);
	}

	/**
	 * Returns true when the user appears directly in the distribution or in any group reachable
	 * from it, expanding nested groups breadth-first and skipping group IDs the users manager does
	 * not know. Example: distrib {G1}, G1 holds group G2 which holds U; G1 is polled, U is not
	 * among its users, G2 is queued, then polled, U matches, so true.
	 */
	private boolean isIn(User user, Distrib distrib) {
		if (dismissedPeople.containsValue(conversation.getConversationID(), user.getUserID()))
			return true;

		// Despite its name this is a FIFO queue, so groups are visited level by level.
		Queue<UserGroup> stack = new ConcurrentLinkedQueue<UserGroup>();
		for (DistribEndPoint endPoint : distrib.getEndPoints()) {
			if (endPoint.getPartyID() instanceof UserGroupID) {
				UserGroup group = usersManager.getUserGroup((UserGroupID) endPoint.getPartyID());
				if (group == null)
					continue;
				stack.add(group);
				while ((group = stack.poll()) != null) {
					for (User usr : group.getChildrenUsers()) {
						if (usr.getUserID().equals(user.getUserID()))
							return true;
					}
					stack.addAll(group.getChildrenGroups());
				}
			} else {
				if (endPoint.getPartyID().equals(user.getUserID()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Sends one notification per connected user reached from targetDistrib, with distrib passed as
	 * the participant list carried by each notice; targets stops a user reached through several
	 * endpoints or groups from being notified twice, and users dismissed from this conversation
	 * get nothing.
	 */
	private void notifyDistrib(User notifier, DateField now, Distrib targetDistrib, Distrib distrib,
			ChatNotificationType chatNotificationType, String text) {
		// traverse distribution in order to get final user list using a bfs
		// algorithm
		Set<UserID> targets = new HashSet<UserID>();
		Queue<UserGroup> stack = new ConcurrentLinkedQueue<UserGroup>();
		for (DistribEndPoint endPoint : targetDistrib.getEndPoints()) {
			if (endPoint.getPartyID() instanceof UserGroupID) {
				UserGroup group = usersManager.getUserGroup((UserGroupID) endPoint.getPartyID());
				if (group == null)
					continue;
				stack.add(group);
				while ((group = stack.poll()) != null) {
					for (User user : group.getChildrenUsers())
						if (targets.add(user.getUserID())
								&& !dismissedPeople.containsValue(conversation.getConversationID(), user.getUserID()))
							notifyUser(notifier, user, distrib, now, chatNotificationType, text);
					stack.addAll(group.getChildrenGroups());
				}
			} else {
				// Every non-group endpoint is cast to UserID and looked up as a user.
				User user = usersManager.getUser((UserID) endPoint.getPartyID());
				if (targets.add(user.getUserID())
						&& !dismissedPeople.containsValue(conversation.getConversationID(), user.getUserID()))
					notifyUser(notifier, user, distrib, now, chatNotificationType, text);
			}
		}
	}

	/**
	 * Disconnected users are skipped and no notification is sent to them by this call; with a
	 * provider, it also gets the final say on each target.
	 */
	private void notifyUser(User notifier, User user, Distrib participants, DateField now,
			ChatNotificationType chatNotificationType, String text) {
		// check via usersManager if the user is connected
		if (!usersManager.isConnected(user.getUserID()))
			return;

		// check via the chatProvider if user belongs to participants and can be
		// notified
		if (chatProvider != null && !chatProvider.isValidTarget(notifier, user, chatNotificationType, conversation))
			return;
		// send the notification to the target user
		ChatNotification notif = STMessageFactory.newChatNotification(conversation.getConversationID(), text, now,
				chatNotificationType);
		// Client ID and subject are copied so the receiver can tie the notice to its own view of
		// the conversation.
		notif.setClientConversationID(conversation.getClientConversationID());
		notif.setSubject(conversation.getSubject());
		notif.getMessageRouting().setTargetSubID(user.getUserID());
		notif.getMessageRouting().setSenderSubID(notifier.getUserID());
		notif.setDistrib(participants);
		transaction.sendMessage(notif);
	}

	private void joinConversation() throws MessengerException {
		getConversation();
		// check via the chatProvider if the user is allowed to join the
		// conversation
		if (chatProvider != null && !chatProvider.isAllowed(sender.getUserID(), message, conversation)) {
			throw new MessengerException(new StringBuilder("User #").append(sender.getUserID())
					.append("is not allowed to join this conversation.").toString());
		}
		// Only a sender not already counted in the distribution is added. Existing members are
		// notified before the endpoint is appended, so the joiner gets no JOIN notice about
		// themself. The sender is then cleared from the dismissed set.
		if (!isIn(sender, conversation.getDistrib())) {
			DateField now = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());
			notifyDistrib(sender, now, conversation.getDistrib(), null, ChatNotificationType.JOIN(), null);
			conversation.getDistrib()
					.addEndPoint(STMessageFactory.newDistribEndPoint(sender.getUserID(), EndPointType.MANUAL()));
			dismissedPeople.remove(conversation.getConversationID(), sender.getUserID());
		}
	}

	private void leaveConversation() throws MessengerException {
		getConversation();
		// check via the chatProvider if the user is allowed to leave the
		// conversation
		if (chatProvider != null && !chatProvider.isAllowed(sender.getUserID(), message, conversation)) {
			throw new MessengerException(new StringBuilder("User #").append(sender.getUserID())
					.append("is not allowed to leave this conversation.").toString());
		}

		// Leaving keeps the sender's endpoint and marks them dismissed instead. This happens
		// before notifying, so notifyDistrib skips the leaver and the remaining members get the
		// EXIT notice.
		if (isIn(sender, conversation.getDistrib())) {
			dismissedPeople.put(conversation.getConversationID(), sender.getUserID());
			DateField now = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());
			notifyDistrib(sender, now, conversation.getDistrib(), null, ChatNotificationType.EXIT(), null);
		}

	}

	private void chat() throws MessengerException {
		getConversation();
		// check via the chatProvider if the user is allowed to chat in this
		// conversation
		if (chatProvider != null && !chatProvider.isAllowed(sender.getUserID(), message, conversation)) {
			throw new MessengerException(new StringBuilder("User #").append(sender.getUserID())
					.append("is not allowed to chat in this conversation.").toString());
		}
		// check if user is in participants
		if (!sender.equals(conversation.getOwner()) && !isIn(sender, conversation.getDistrib()))
			throw new MessengerException(sender.getUserID() + " does not belong to participants");
		// The owner may chat even when absent from the distribution. The conversation records the
		// latest text and its sender, then the text goes as a TEXT notice to every connected,
		// non-dismissed member.
		DateField now = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());
		// set last message
		conversation.setMessage(message.getText());
		conversation.setSender(sender.getUserID());
		// distribute message
		notifyDistrib(sender, now, conversation.getDistrib(), null, ChatNotificationType.TEXT(), message.getText());
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected Logger getLog() {
		return log;
	}

	@Override
	public void reject(Throwable e) {
		// Logs the full throwable, then replies with the generic reason rather than the
		// throwable's message.
		getLog().error("Error on processing: ", e);
		reject("Technical Incident");
	}

	@Override
	protected void acquireLocks() {
		// The entire command runs under the execution group lock; createConversation registers new
		// conversations with this same lock.
		executionGroupLock.lock();
	}

	@Override
	protected void releaseLocks() {
		executionGroupLock.unlock();
	}

	@Override
	public void reject(String reason) {
		getLog().error(new StringBuilder("Error on processing: ").append(reason).toString());
		ChatActionReport report = STMessageFactory.newChatActionReport();
		report.setChatActionID(message.getChatActionID());
		// The KO report echoes the request's own IDs and subject because the conversation may
		// never have been resolved.
		report.setClientConversationID(message.getClientConversationID());
		report.setConversationID(message.getConversationID());
		report.setStatus(Status.KO());
		report.setSubject(message.getSubject());
		report.setTime(DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime()));
		report.copyCustomFieldsFrom(message);
		report.setType(message.getType());
		report.setReason(reason);
		report.getMessageRouting().setTargetSubID(sender.getUserID());
		transaction.sendMessage(report);
	}

}
