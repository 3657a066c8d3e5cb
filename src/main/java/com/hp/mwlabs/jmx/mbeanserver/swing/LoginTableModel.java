package com.hp.mwlabs.jmx.mbeanserver.swing;

import com.hp.mw.security.collectors.Collector;

import javax.swing.table.AbstractTableModel;

/**
 * @.group private
 */
public class LoginTableModel extends AbstractTableModel
{
   private Collector[] m_collectors;

   public LoginTableModel(Collector[] collectors)
   {
      super();
      // The array is kept, not copied, so edits made through the table show up in the caller's
      // array and in getCollectors().
      m_collectors = collectors;
   }

   /**
    *    Returns a column's name
    *    @param col the column's number
    *    @return the name ("?" if non specified)
    */
   public String getColumnName(int col)
   {
      String retval = "?";
      switch (col)
      {
         case 0:  retval = "Prompt";
                  break;
         case 1:  retval = "Value";
      }
      return retval;
   }


   public int getColumnCount()
   {
      return 2;
   }


   public int getRowCount()
   {
      // One row per array slot, null slots included.
      return m_collectors.length;
   }


   /**
    * Any column other than 0 or 1 yields null.
    */
   public Object getValueAt(int rowIndex, int columnIndex)
   {
      Object retval = null;
      if (columnIndex == 0)
      {
         // A null slot shows "?" as its prompt and null as its value, rather than failing.
         retval = getPrompt(m_collectors[rowIndex]);
      }
      else if (columnIndex == 1)
      {
         retval = getValue(m_collectors[rowIndex]);
      }
      return retval;
   }


   public void setValueAt(Object value, int rowIndex, int columnIndex)
   {
      // Only the value column is written, in line with isCellEditable; writes to other columns are
      // ignored.
      if (columnIndex == 1)
      {
         setValue(m_collectors[rowIndex], value);
      }
   }


   /**
    *    Returns true if a column's data is editable
    *    @param row the row
    *    @param col the column
    *    @return true if editable
    */
   public boolean isCellEditable(int row, int col)
   {
      boolean retval = false;
      switch (col)
      {
         case 0:  break;
         case 1:  retval = true;
      }
      return retval;
   }


   private String getPrompt(Collector collector)
   {
      if (collector == null)
      {
         return "?";
      }

      return collector.getPrompt();
   }


   private Object getValue(Collector collector)
   {
      if (collector == null)
      {
         return null;
      }

      return collector.getValue();
   }


   private void setValue(Collector collector, Object value)
   {
      // A null slot has nowhere to keep the value, so the edit is dropped, as its reads give null.
      if (collector != null)
      {
         collector.setValue(value);
      }
   }


   public Collector[] getCollectors()
   {
      return m_collectors;
   }

   /**
    *    The fully qualified name of this class.
    *    Useful for logging and for program clarity.
    */
   public static final String CLASS = LoginTableModel.class.getName();

}
