// Stand-in interface of the platform service that owns the collaboration (meeting) state
// ("logitechplatformservice"), another program on the device; only the members
// CollaborationStateManager calls.
package logitech.hardware.app;

interface ILogitechPlatformService {
    int getCollaborationState();
    boolean setCollaborationState(int state);
    boolean isInCall();
}
