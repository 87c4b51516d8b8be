// The printer SDK stand-in: stands in for the vendor's printer SDK. Creates a command builder for
// one command set.
package com.rt.printerlibrary.factory.cmd;

import com.rt.printerlibrary.cmd.Cmd;

public interface CmdFactory {

    Cmd create();
}
