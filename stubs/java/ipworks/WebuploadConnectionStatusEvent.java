// Stand-in for the IPWorks Webupload ConnectionStatus event (a commercial component; nothing raises it here).
package ipworks;

public class WebuploadConnectionStatusEvent {
}
