/*
 * Stand-in for MMAPI 1.1's PlayerListener: microemu-midp 2.0.4's own lacks STOPPED_AT_TIME.
 * It takes the place of the host's interface, keeping the event names and playerUpdate that
 * the game and MicroEmulator's players use.
 */
package javax.microedition.media;

public interface PlayerListener
{
    String STOPPED = "stopped";
    String END_OF_MEDIA = "endOfMedia";
    String ERROR = "error";
    String STOPPED_AT_TIME = "stoppedAtTime";

    void playerUpdate(Player player, String event, Object eventData);
}
