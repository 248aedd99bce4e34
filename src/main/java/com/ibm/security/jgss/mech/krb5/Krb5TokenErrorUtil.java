/*
 * Parses a token of type 2 and, when it holds a Kerberos error, keeps the error code, error text
 * and error data for the getters. All parsing happens in the constructor, and the getters only
 * return the stored fields. Any exception raised while parsing is rethrown through I18NException,
 * with the cause's text filled into the message.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KRBError;

public class Krb5TokenErrorUtil {
   static final int tokenType = 2;
   private KerberosGssToken parser = null;
   private KRBError krbError = null;
   /**
    * These stay at -1 and null unless the parsed token holds a Kerberos error. They are public, so
    * callers can also change them directly.
    */
   public int errorCode = -1;
   public String eText = null;
   public byte[] eData = null;
   private boolean errorToken = false;
   private static final String errorMessage;

   public Krb5TokenErrorUtil(byte[] token, int offset, int len) throws Exception {
      try {
         this.parser = new KerberosGssToken(2, token, offset, len);
         // newInstance on the parser gives the parsed token, and its type decides which path is
         // taken.
         KerberosGssToken parsedToken = (KerberosGssToken)this.parser.newInstance();
         int type = parsedToken.getType();

            if (type == KerberosGssToken.STATE_KRB_ERROR) {
               this.krbError = parsedToken.getKrbError();
               this.errorToken = true;
               this.errorCode = this.krbError.errorCode;
               this.eText = this.krbError.eText;
               this.eData = this.krbError.eData;
               return;
            }

         // A token that parses but is not an error leaves every error field at its default.
         this.errorToken = false;
      } catch (Exception e) {
         // Any exception, including one from the parser constructor, is replaced by one built from
         // errorMessage with the cause's toString.
         I18NException.throwException(errorMessage, new String[]{e.toString()});
      }

   }

   public final boolean isErrorToken() {
      return this.errorToken;
   }

   public final int getErrorCode() {
      return this.errorCode;
   }

   public final String getErrorString() {
      return this.eText;
   }

   /**
    * Returns the stored array reference itself, so changes made by the caller are seen by later
    * calls.
    */
   public final byte[] getEData() {
      return this.eData;
   }

   static {
      // XOR-decodes the obfuscated message string with a repeating five-value mask.
      char[] chars = "".toCharArray();
      // Uses the same position-modulo-5 XOR scheme as the other message strings, with a different
      // set of five mask values.
      for (int i = 0; i < chars.length; i++) {
         int mask;
         switch (i % 5) {
         case 0:
            mask = 20;
            break;
         case 1:
            mask = 95;
            break;
         case 2:
            mask = 114;
            break;
         case 3:
            mask = 11;
            break;
         default:
            mask = 125;
            break;
         }
         chars[i] = (char)(chars[i] ^ mask);
      }

      errorMessage = new String(chars).intern();
   }
}
