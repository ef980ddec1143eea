package com.renmeno.clientAPI;

public interface ItemProvider {
}
