// Stand-in for the IPWorks Webupload Status event (a commercial component; nothing raises it here).
package ipworks;

public class WebuploadStatusEvent {
}
