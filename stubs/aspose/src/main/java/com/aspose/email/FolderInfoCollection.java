// Stand-in for the e-mail library's .pst folder list (see PersonalStorage).
package com.aspose.email;

import java.util.ArrayList;

public class FolderInfoCollection extends ArrayList<FolderInfo> {
}
