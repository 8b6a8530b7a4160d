package com.mitabex.drones.tools;

/**
 * 常量
 */
public interface IConstants {

    /**
     * Commands for CommunicationService, sent in its "service_command" extra.
     */
    int SERVICE_CMD_CONNECT = 1;
}
