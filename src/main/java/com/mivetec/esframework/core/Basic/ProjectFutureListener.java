/*
 * An abstract Netty ChannelFutureListener base that keeps a project ID for subclasses to use when
 * an operation completes.
 */
package com.mivetec.esframework.core.Basic;

import io.netty.channel.ChannelFutureListener;

/**
 * 表示一个可获知操作所针对的项目连接的ID的Channel Future Listener。
 */
abstract class ProjectFutureListener implements ChannelFutureListener {
    protected String projectId;

    public ProjectFutureListener(String projectId) {
        this.projectId = projectId;
    }
}
