package com.hp.mw.common.lang;

import com.hp.mw.common.util.ArgumentProcessor;
import com.hp.mw.common.util.RequiredClassDescriptor;

/**
 * A command-line application: its arguments, their processor, the classes it requires and its run.
 */
public interface Application {
  String[] getCommandLineArguments();

  ArgumentProcessor getArgumentProcessor();

  RequiredClassDescriptor[] getRequiredClassDescriptors();

  void execute() throws ApplicationException;
}
