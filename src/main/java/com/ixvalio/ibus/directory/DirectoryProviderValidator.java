package com.ixvalio.ibus.directory;

import com.ixvalio.messages.structures.User;
import com.ixvalio.services.ServiceException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks at start-up that the directory provider can serve the server.
 */
public final class DirectoryProviderValidator {

    private static final Logger log = LoggerFactory.getLogger(DirectoryProviderValidator.class);

    /**
     * No instances; only the static check is used.
     */
    private DirectoryProviderValidator() {
    }

    /**
     * @throws ServiceException when there is no provider, no root user group or a user without ID
     */
    public static void validate(DirectoryProvider directoryProvider) throws ServiceException {
        if (directoryProvider == null) {
            throw new ServiceException("No DirectoryProvider configured");
        }
        // Checked before getAllUsers, so a missing root group fails first.
        if (directoryProvider.getRootUserGroup() == null) {
            throw new ServiceException(directoryProvider.getClass().getSimpleName() + " has no root user group");
        }
        final List<User> users = directoryProvider.getAllUsers();
        // A null user list is accepted.
        if (users != null) {
            for (User user : users) {
                // Stops at the first user without an ID, and the message shows that user.
                if (user.getUserID() == null) {
                    throw new ServiceException(directoryProvider.getClass().getSimpleName() + " holds a user without UserID: " + user);
                }
            }
        }
        log.info(directoryProvider.getClass().getSimpleName() + " validated");
    }
}
