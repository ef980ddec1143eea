package com.renmeno.clientAPI;

public interface TaskQueue {
}
