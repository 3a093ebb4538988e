/*
 * Reports this node's replication status over JMX. The two status getters ask the replication
 * handler directly. The constructor registers this admin as an activation and synchronization
 * listener, so each such event becomes an attribute change notification. Notifications go out only
 * after a publisher has been set through setNotificationPublisher, and events that arrive before
 * then produce none.
 */
package com.ixvalio.st.jmx.mbean;

import com.ixvalio.ibus.replication.ActivationListener;
import com.ixvalio.ibus.replication.ReplicationControllerAdminMBean;
import com.ixvalio.ibus.replication.SynchronizationListener;
import com.ixvalio.st.kernel.AbstractSTTPServer;
import com.ixvalio.st.replication.ReplicationHandler;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;

import org.springframework.jmx.export.notification.NotificationPublisher;
import org.springframework.jmx.export.notification.NotificationPublisherAware;

public class ReplicationControllerAdmin implements ReplicationControllerAdminMBean, NotificationPublisherAware, ActivationListener, SynchronizationListener
{

    //get a reference to Replication Controller and check if this Node is active
    //register as an notification listener

    //set up listeners (as soon as this node is created)

    //publish an JMX event/notification to listener

    protected static long sequenceNumber = 1;

    private final ReplicationHandler replicationHandler;

    private NotificationPublisher notificationPublisher;


    /**
     * Every instance created adds itself to the handler as two listeners, and nothing in this
     * class removes them.
     */
    public ReplicationControllerAdmin(AbstractSTTPServer server)
    {
        replicationHandler = server.getReplicationHandler();
        replicationHandler.addSynchronizationListener(this);
        replicationHandler.addActivationListener(this);
    }


    public boolean isActiveNode()
    {
        return replicationHandler.isActive();
    }

    public boolean isSynchronizedNode()
    {
        return replicationHandler.isSynchronized();
    }

    /**
     * Left empty, so only the activation callback itself produces a notification.
     */
    public void onAfterActivation()
    {
    }

    public void onActivation()
    {
        setActiveNode(true);
    }

    public void onSynchronization()
    {
        setSynchronizedNode(true);
    }

    public synchronized void setActiveNode(boolean active)
    {
        // The argument is ignored: the notification always records a change from false to true
        // under the attribute name given here. It is numbered from a static counter that every
        // instance shares.
        Notification n = new AttributeChangeNotification(this, sequenceNumber++, System.currentTimeMillis(), "node activate", "replication.activation", "boolean", false, true);
        if (notificationPublisher != null)
            notificationPublisher.sendNotification(n);
    }


    public synchronized void setSynchronizedNode(boolean synchronized_)
    {
        // Built the same way as the activation notification, with only the message and attribute
        // name changed.
        Notification n = new AttributeChangeNotification(this, sequenceNumber++, System.currentTimeMillis(), "node synchronized", "replication.synchronization", "boolean", false, true);
        if (notificationPublisher != null)
            notificationPublisher.sendNotification(n);
    }

    public void setNotificationPublisher(NotificationPublisher notificationPublisher)
    {
        this.notificationPublisher = notificationPublisher;
    }
}
