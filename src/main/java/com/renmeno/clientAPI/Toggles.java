package com.renmeno.clientAPI;

public interface Toggles {
}
