package com.renmeno.android.lib.common;

import android.content.pm.Signature;

import java.util.Comparator;

/**
 * Simple comparator for signatures.
 */
final class SignatureComparator implements Comparator
{
    final AppManager owner;

    SignatureComparator( AppManager appManager )
    {
        owner = appManager;
    }

    /**
     * Compares signatures by their hex character strings, which gives AppManager a stable order
     * before hashing.
     */
    @Override
    public final int compare( Object first, Object second )
    {
        Signature sign1 = (Signature) first;

        Signature sign2 = (Signature) second;

        String sign1s = sign1.toCharsString();

        String sign2s = sign2.toCharsString();

        return sign1s.compareTo( sign2s );
    }
}
