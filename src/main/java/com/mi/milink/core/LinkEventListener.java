package com.mi.milink.core;

/**
 * 链路事件监听，由Factory为每个链路客户端创建
 */
public interface LinkEventListener {
    interface Factory {
    }
}
