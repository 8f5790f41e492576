package vc.bjn.catalyst.data.message.result;

/**
 * Fieldless answer to an Invitation command.
 */
public class InvitationResult extends RemoteResult {
}
