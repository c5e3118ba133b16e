// Stand-in for the e-mail library's .pst message list (see PersonalStorage).
package com.aspose.email;

import java.util.ArrayList;

public class MessageInfoCollection extends ArrayList<MessageInfo> {
}
