package com.mitabex.drones.tools;

/**
 * 飞控命令
 */
public interface FlyCommand {
}
