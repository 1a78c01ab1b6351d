package com.mi.milink.log;

import com.mi.milink.log.logger.Logger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 按客户端 id 取日志器
 */
public class MiLinkLog {

    private static final ConcurrentHashMap<Integer, Logger> LOGGERS = new ConcurrentHashMap<>();

    public static Logger get(int id) {
        return LOGGERS.computeIfAbsent(id, Logger::new);
    }
}
