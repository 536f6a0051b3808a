// Stand-in for the IPWorks Webupload Redirect event (a commercial component; nothing raises it here).
package ipworks;

public class WebuploadRedirectEvent {
}
