// Stand-in for the IPWorks Webupload Connected event (a commercial component; nothing raises it here).
package ipworks;

public class WebuploadConnectedEvent {
}
