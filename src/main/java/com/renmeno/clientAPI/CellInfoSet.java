package com.renmeno.clientAPI;

public interface CellInfoSet {
}
