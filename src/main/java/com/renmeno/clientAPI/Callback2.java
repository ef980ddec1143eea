package com.renmeno.clientAPI;

public interface Callback2 {
}
