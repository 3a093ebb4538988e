/*
 * Answers a node status request with a NodeStatusReport. The report names this cluster node, says
 * whether its NodeController is active and synchronized, and echoes the request's PeerID and
 * custom fields. It is sent through the current transaction. The command takes no locks and skips
 * sender validation, so sender stays null.
 */
package com.ixvalio.st.commands;

import com.ixvalio.ibus.config.ClusterConfiguration;
import com.ixvalio.ibus.replication.NodeController;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.NodeStatus;
import com.ixvalio.messages.structures.NodeStatusReport;
import com.ixvalio.messages.structures.NodeStatusRequest;
import com.ixvalio.st.kernel.AbstractTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeStatusRequestCommand extends MessageCommand<NodeStatusRequest>
{
    private static final String NAME = "NodeStatusRequestCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);

    private final NodeController nodeController;
    private final ClusterConfiguration clusterConfiguration;

    public NodeStatusRequestCommand(NodeStatusRequest message, NodeController nodeController, ClusterConfiguration clusterConfiguration)
    {
        super(message);
        this.nodeController = nodeController;
        this.clusterConfiguration = clusterConfiguration;
    }

    @Override
    protected void execute()
    {
        NodeStatus nodeStatus;

        if (this.nodeController.isActive())
        {
            nodeStatus = NodeStatus.SERVER_IS_ACTIVE();
        }
        else
        {
            nodeStatus = NodeStatus.SERVER_IS_INACTIVE();
        }

        final NodeStatusReport report = STMessageFactory.newNodeStatusReport(this.clusterConfiguration.getNodeName(), nodeStatus);
        final boolean isSynchronizedNode = nodeController.isSynchronized();
        report.setSynchronizedNode(isSynchronizedNode);
        report.setPeerID(message.getPeerID());
        report.copyCustomFieldsFrom(message);
        
        log.info(new StringBuilder().append("Sending back NodeStatusReport: ").append(report).append(" from request ").append(message).toString());

        // This requires a current AbstractTransaction to exist when execute runs.
        AbstractTransaction.getCurrent().sendMessage(report);
    }

    @Override
    protected void acquireLocks()
    {
    }

    @Override
    protected void releaseLocks()
    {
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    protected Logger getLog()
    {
        return log;
    }

    /**
     * This empty override replaces the base routing and SenderSubID checks, so a request with no
     * routing is never refused here. The base constructor calls it before nodeController and
     * clusterConfiguration are assigned, so it must not read them.
     */
    @Override
    protected void checkMessage()
    {
        // TODO nothing yet - we don't have a sender here
        // but this Command should be inaccessible from the outer world

    }
}
