/*
 * Callback taking an int marked with InternalCollaborationState.
 */
package com.garnelix.service.config.manager.collaboration;

interface InternalCollaborationStateListener
{
    void onStateChanged(@InternalCollaborationState int collaborationState);
}
