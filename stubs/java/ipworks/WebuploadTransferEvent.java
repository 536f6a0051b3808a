// Stand-in for the IPWorks Webupload Transfer event (a commercial component; nothing raises it here).
package ipworks;

public class WebuploadTransferEvent {
}
