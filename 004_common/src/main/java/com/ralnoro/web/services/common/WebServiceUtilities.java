package com.ralnoro.web.services.common;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserIdentityInterface;
import com.ralnoro.workspace.MessageUtil;
import com.ralnoro.workspace.WATextArea;

import java.rmi.RemoteException;
import java.text.MessageFormat;

import javax.swing.JScrollPane;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;

/**
 * Static helpers for showing web service errors and obtaining one-time passwords.
 */
public class WebServiceUtilities {
    /**
     * This displays a resizable message dialog with a given scrollable detail
     * message(usually a stack trace)
     * 
     * @param title
     *            The header for the error
     * @param shortMessage
     *            The short error message
     * @param longMessage
     *            The long error message, which in this case is usually a stack
     *            trace
     */
    public static void ShowScrollableError(String title, String shortMessage, String longMessage) {
        // The long text is placed in a read-only, unwrapped scroll pane shown with the short
        // message.
        MessageUtil.displayDetailsMessage(shortMessage, title, 0, getScrollableTextAreaWithMessage(longMessage));
    }

    /**
     * Returns a array of user credentials based on One Time Password (OTP) The
     * array has username in index 0 and password in position 1.
     * 
     * @param userContext
     * @return Array of user credentials
     * @throws ServiceException
     * @throws RemoteException
     */
    public static String[] GenerateOtp(UserContextInterface userContext) throws ServiceException, RemoteException {

        // Same lookup as WebServiceMaker.GetOTP, but returned as an array. Index 0 holds the user
        // name and index 1 the one-time password. Each call generates a new password.
        ServerInterface authServer = userContext.getAuthServer();
        String[] credentials;
        credentials = new String[2];

        UserIdentityInterface id = authServer.generatePassword(null);
        credentials[0] = id.getPrincipal().toString();
        credentials[1] = id.getCredential().toString();

        return credentials;
    }

    /**
     * This builds up a StringBuilder recursively using each axis element
     * 
     * @param detail
     *            The detail node from an AxisFault, or a subnode of a detail
     *            node
     * @return The message in the detail node as well as any sub "cause"
     *         messages
     */
    private static String GetNestedMessagesFromDetail(OMElement detail) {
        // Walks only the first child element at each level, so sibling elements are ignored. Each
        // level that has a message attribute adds one formatted cause line, and levels are joined
        // by newlines.
        StringBuilder sb = new StringBuilder();

        // The messages are in the "message" attribute
        OMAttribute messageAttribute = detail.getAttribute(new QName(null, "message"));

        // Get the correct format template from the resources and format our
        // string
        if (messageAttribute != null) {
            sb.append(MessageFormat.format(RB.getStringResource("WSU.MessageTrace.CausedBy.fmt"),
                            new String[] { messageAttribute.getAttributeValue() }));
        }

        // Since messages are nested, we need to recurse
        if (detail.getFirstElement() != null) {
            sb.append("\n" + GetNestedMessagesFromDetail(detail.getFirstElement()));
        }

        return sb.toString();
    }

    /**
     * This returns a detailed error message from an AxisFault
     * 
     * @param fault
     *            The AxisFault to get details from
     * @return The detailed error message from an AxisFault
     */
    public static String GetErrorDetailFromAxisFault(AxisFault fault) {
        // Detail is appended only when the fault carries a non-blank code attribute. Without one,
        // the nested messages are dropped as well.
        String message = fault.getLocalizedMessage();

        // This is where the interesting messages and fault codes get stored
        if (fault.getDetail() != null) {
            OMElement detail = fault.getDetail();

            // The cannonical error code is stored in the "code" attribute
            OMAttribute codeAttr = detail.getAttribute(new QName(null, "code"));

            // The nested text follows the formatted code directly, with no separator before the
            // first cause line.
            if (codeAttr != null && codeAttr.getAttributeValue() != null && !codeAttr.getAttributeValue().trim().equals("")) {
                // We have a code, so tack it onto the AxisFault message
                message += " "
                                + MessageFormat.format(RB.getStringResource("WSU.MessageTrace.ErrorCode.fmt"),
                                                new String[] { codeAttr.getAttributeValue() }) + GetNestedMessagesFromDetail(detail);
            }
        }

        return message;
    }

    /**
     * Creates a scrollable text are with a given message
     * 
     * @param message
     *            The message to to include in the text area
     * 
     * @return A scrollable text area containing with an error message
     */
    private static JScrollPane getScrollableTextAreaWithMessage(String message) {
        // 8 rows by 60 columns. Wrapping is off so stack trace lines keep their layout and scroll
        // sideways.
        WATextArea textArea = new WATextArea(8, 60);

        textArea.setEditable(false);
        textArea.setLineWrap(false);
        textArea.setText(message);

        return new JScrollPane(textArea);
    }

}
