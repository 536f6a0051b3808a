// Stand-in for the IPWorks Webupload StartTransfer event (a commercial component; nothing raises it here).
package ipworks;

public class WebuploadStartTransferEvent {
}
