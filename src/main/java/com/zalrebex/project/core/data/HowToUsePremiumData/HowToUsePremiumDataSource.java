/*
 * Declares one suspending read of the premium how-to data, whose result reaches the caller through
 * the Continuation.
 */
package com.zalrebex.project.core.data.HowToUsePremiumData;

import kotlin.coroutines.Continuation;

public interface HowToUsePremiumDataSource {
    Object readData(Continuation continuation);
}
