// Stand-in for the IPWorks Webupload Error event (a commercial component; nothing raises it here).
package ipworks;

public class WebuploadErrorEvent {
}
