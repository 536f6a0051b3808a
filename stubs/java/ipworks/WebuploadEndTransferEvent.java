// Stand-in for the IPWorks Webupload EndTransfer event (a commercial component; nothing raises it here).
package ipworks;

public class WebuploadEndTransferEvent {
}
