// Stand-in of the host platform API: message channels; MC is the message center.
package kd.bos.message.api;

/**
 * Channels a message can be sent through.
 */
public enum MessageChannels {

    /** The message center. */
    MC
}
