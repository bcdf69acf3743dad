/*
 * Source-only annotation marking ints that hold a collaboration state.
 */
package com.garnelix.service.config.manager.collaboration;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@interface InternalCollaborationState
{
}
