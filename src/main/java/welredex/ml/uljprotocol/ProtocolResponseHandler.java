package welredex.ml.uljprotocol;

import java.io.IOException;

/**
 * Represents a MobileLink protocol response handler. This class must be
 * subclassed in order to be used to handle incoming responses from a
 * MobileLink synchronization server. Instances of subclasses of
 * {@link ProtocolResponseHandler} are added to {@link ProtocolStream}
 * instances to handle incoming responses.
 */
public class ProtocolResponseHandler {

  /**
   * {@code OK} response type.
   */
  public static final int OK = 1 << 3;

  /**
   * {@code ERROR} response type.
   */
  public static final int ERROR = 1 << 4;

  /**
   * {@code SERV_INFO} response type.
   */
  public static final int SERV_INFO = 1 << 5;

  /**
   * {@code AUTH} response type.
   */
  public static final int AUTH = 1 << 6;

  /**
   * {@code MONITOR_INFO} response type.
   */
  public static final int MONITOR_INFO = 1 << 7;

  /**
   * {@code BAD_STATE} response type.
   */
  public static final int BAD_STATE = 1 << 8;

  /**
   * {@code SUB_MISMATCH} response type.
   */
  public static final int SUB_MISMATCH = 1 << 9;

  /**
   * {@code TIMEOUT} response type.
   */
  public static final int TIMEOUT = 1 << 10;

  /**
   * {@code UPLOAD} response type.
   */
  public static final int UPLOAD = 1 << 11;

  /**
   * {@code DOWNLOAD} response type.
   */
  public static final int DOWNLOAD = 1 << 12;

  /**
   * {@code NO_SCHEMA} response type.
   */
  public static final int NO_SCHEMA = 1 << 13;

  /**
   * {@code AUTH2} response type.
   */
  public static final int AUTH2 = 1 << 18;

  /**
   * Convenience value that represents no response types.
   */
  public static final int NONE_SET = 0x00000000;

  /**
   * Convenience value that represents all possible response types.
   */
  public static final int ALL_SET = 0xFFFFFFFF;

  /**
   * Creates a new {@link ProtocolResponseHandler} with the specified response
   * bits set. Each response type has a constant value defined as part of this
   * class that has only the bit associated with that response type set.
   *
   * @param    bits                The bits describing the responses handled
   *                               by this handler.
   */
  protected ProtocolResponseHandler(int bits) {
    // bits is an OR of the type constants, for example OK | ERROR = 0x08 | 0x10 = 0x18. ALL_SET
    // turns every processesX on and NONE_SET turns them all off.
    _responseBits = bits;
  }

  /**
   * Returns {@code true} if the implementation of this class implements
   * {@code processOK()} and {@code false} otherwise.
   *
   * @returns True if processOK is implemented and False if it isn't.
   */
  final boolean processesOK() {
    // The result depends only on the constructor bits, not on whether processOK is overridden. A
    // set bit without an override reaches the empty default. OK is bit 3, 0x08.
    return (_responseBits & OK) != 0;
  }

  /**
   * Processes no error. A handler for {@code ProtocolResponses.OK}. The appropriate
   * action taken in this function is dependent on the particular handler class in
   * question.
   *
   * @param handle   The handle of the response
   */
  public void processOK(long handle) throws IOException {

  }

  /**
   * Returns {@code true} if the implementation of this class implements
   * {@code processError()} and {@code false} otherwise.
   *
   * @returns True if processError is implemented and False if it isn't.
   */
  final boolean processesError() {
    // ERROR is bit 4, 0x10.
    return (_responseBits & ERROR) != 0;
  }

  /**
   * Processes an error. A handler for {@code ProtocolResponses.ERROR}. The appropriate
   * action taken in this function is dependent on the particular handler class in
   * question.
   * @param handle The handle of the response that generated the error.
   * @param error_code The error code that was returned in the response.
   * @param message The message sent along with the error.
   */
  public void processError(long handle, int error_code, String message) throws IOException {

  }

  /**
   * Returns {@code true} if the implementation of this class implements
   * {@code processServInfo()} and {@code false} otherwise.
   */
  final boolean processesServInfo() {
    // SERV_INFO is bit 5, 0x20.
    return (_responseBits & SERV_INFO) != 0;
  }

  /**
   * Processes the server information response. A handler for
   * {@code ProtocolResponses.SERV_INFO}. The appropriate
   * action taken in this function is dependent on the particular handler class in
   * question.
   * @param handle The handle of the response.
   * @param serv_info_code The protocol version number the server
   * supports for the client.
   * @param message The version or identification string for the 
   * server that is connected to the client.
   */
  public void processServInfo(long handle, int serv_info_code, String message) throws IOException {

  }

  /**
   * Returns {@code true} if the implementation of this class implements
   * {@code processAuth()} and {@code false} otherwise.
   *
   * @returns True if processAuth is implemented and False if it isn't.
   */
  final boolean processesAuth() {
    // AUTH is bit 6, 0x40.
    return (_responseBits & AUTH) != 0;
  }

  /**
   * Processes an authentication nonce. A handler for
   * {@code ProtocolResponses.AUTH}. The appropriate
   * action taken in this function is dependent on the particular handler class in
   * question.
   * @param handle The handle of the response.
   * @param auth_code The authentication code that was returned in
   * the response.
   * @param nonce The nonce that was returned with the response.
   */
  public void processAuth(long handle, int auth_code, int nonce) throws IOException { }

  /**
   * Returns {@code true} if the implementation of this class implements
   * {@code processMonitorInfo()} and {@code false} otherwise.
   *
   * @returns True if processMonitorInfo is implemented and False if it isn't.
   */
  final boolean processesMonitorInfo () {
	  // MONITOR_INFO is bit 7, 0x80.
	  return (_responseBits & MONITOR_INFO) != 0;
  }

  /**
   * Processes a monitor info event stored in binary form. A handler for
   * {@code ProtocolResponses.MONITOR_INFO}. The appropriate
   * action taken in this function is dependent on the particular handler class in
   * question.
   * @param handle The handle of the response.
   * @param info_buffer The information that was sent back to the 
   * device.
   */
  public void processMonitorInfo (long handle, byte [] info_buffer) throws IOException { }
  
  /**
   * Returns {@code true} if the implementation of this class implements
   * {@code processBadState()} and {@code false} otherwise.
   *
   * @returns True if processBadState is implemented and False if it isn't.
   */
  final boolean processesBadState() {
    // BAD_STATE is bit 8, 0x100.
    return (_responseBits & BAD_STATE) != 0;
  }

  /**
   * Processes a bad state. A handler for {@code ProtocolResponses.BAD_STATE}.
   * The appropriate action taken in this function is dependent on the particular
   * handler class in question.
   * @param handle The handle of the response that resulted in an invalid
   * state.
   * @param bad_state_code The code that was sent along with the response.
   */
  public void processBadState(long handle, int bad_state_code) throws IOException {

  }

  /**
   * Returns {@code true} if the implementation of this class implements
   * {@code processSubMismatch()} and {@code false} otherwise.
   * 
   * @returns True if processSubMismatch is implemented and False if it isn't.
   */
  final boolean processesSubMismatch() {
    // SUB_MISMATCH is bit 9, 0x200.
    return (_responseBits & SUB_MISMATCH) != 0;
  }

  /**
   * Processes the SUB IDs that had a mismatch. A handler for
   * {@code ProtocolResponses.SUB_MISMATCH}.
   * The appropriate action taken in this function is dependent on the particular
   * handler class in question.
   * @param handle The handle of the response.
   * @param sub_id_array The array of SUB IDs that was returned with the
   * response.
   */
  public void processSubMismatch(long handle, long [] sub_id_array) throws IOException { }

  /**
   * Returns {@code true} if the implementation of this class implements
   * {@code processTimeout()} and {@code false} otherwise.
   *
   * @returns True if processTimeout is implemented and False if it isn't.
   */
  final boolean processesTimeout() {
    // TIMEOUT is bit 10, 0x400.
    return (_responseBits & TIMEOUT) != 0;
  }

  /**
   * Processes a timeout from the server. A handler for
   * {@code ProtocolResponses.TIMEOUT}.
   * The appropriate action taken in this function is dependent on the particular
   * handler class in question.
   * @param handle The handle of the response.
   * @param timeout_code The code that was sent along with the response
   * that can be used to identify particular timeouts.
   */
  public void processTimeout(long handle, int timeout_code) throws IOException { }


  /**
   * Returns {@code true} if the implementation of this class implements
   * {@code processUpload()} and {@code false} otherwise.
   *
   * @returns True if processUpload is implemented and False if it isn't.
   */
  final boolean processesUpload() {
    // UPLOAD is bit 11, 0x800.
    return (_responseBits & UPLOAD) != 0;
  }

  /**
   * Processes an upload response from the MobileLink server. A handler for
   * {@code ProtocolResponses.UPLOAD}.
   * The appropriate action taken in this function is dependent on the particular
   * handler class in question.
   * @param handle The handle of the response.
   * @param upload_data An object containing all of the data associated
   * with an upload stream acknowledgment.
   */
  public void processUpload(long handle, ProtocolStream.UploadResponseData upload_data) throws IOException { }


  /**
   * Returns {@code true} if the implementation of this class implements
   * {@code processDownload()} and {@code false} otherwise.
   *
   * @returns True if processDownload is implemented and False if it isn't.
   */
  final boolean processesDownload() {
    // DOWNLOAD is bit 12, 0x1000.
    return (_responseBits & DOWNLOAD) != 0;
  }

  /**
   * Processes a download response from the MobileLink server. A handler for
   * {@code ProtocolResponses.DOWNLOAD}.
   * The appropriate action taken in this function is dependent on the particular
   * handler class in question.
   * @param handle The handle of the request for which the download
   * stream originated.
   * @param response A response object from which the download data can be
   * extracted from.
   */
  public void processDownload(long handle, ProtocolResponse response) throws IOException { }


  /**
   * Returns {@code true} if the implementation of this class implements
   * {@code processNoSchema()} and {@code false} otherwise.
   *
   * @returns True if processNoSchema is implemented and False if it isn't.
   */
  final boolean processesNoSchema() {
    // NO_SCHEMA is bit 13, 0x2000.
    return (_responseBits & NO_SCHEMA) != 0;
  }

  /**
   * Processes a response from the MobileLink server indicating that there is
   * no schema. A handler for {@code ProtocolResponses.NO_SCHEMA}.
   * <p>The appropriate action taken in this function is dependent on the particular
   * handler class in question.
   * @param handle The handle of the response.
   */
  public void processNoSchema(long handle) throws IOException { }


  /**
   * Returns {@code true} if the implementation of this class implements
   * {@code processAuth2()} and {@code false} otherwise.
   *
   * @returns True if processAuth2 is implemented and False if it isn't.
   */
  final boolean processesAuth2() {
    // AUTH2 is bit 18, 0x40000, apart from the others at bits 3 to 13. No constant here uses bits
    // 0 to 2 or 14 to 17, and ALL_SET sets them too.
    return (_responseBits & AUTH2) != 0;
  }

  /**
   * Processes an authentication nonce. A handler for
   * {@code ProtocolResponses.AUTH2}.
   * The appropriate action taken in this function is dependent on the 
   * particular handler class in question.
   * @param handle The handle of the response.
   * @param auth_code The authentication code that was returned in the response.
   * @param nonce The nonce that was returned with the response.
   * @param request_UID A unique ID that was returned with the response.
   */
  public void processAuth2(long handle, int auth_code, int nonce, String request_UID) throws IOException { }


  //  (for internal use)
  //  The bits that represent the responses that this handler processes.
  private int _responseBits;
};
