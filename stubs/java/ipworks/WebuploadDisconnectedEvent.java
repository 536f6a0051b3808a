// Stand-in for the IPWorks Webupload Disconnected event (a commercial component; nothing raises it here).
package ipworks;

public class WebuploadDisconnectedEvent {
}
