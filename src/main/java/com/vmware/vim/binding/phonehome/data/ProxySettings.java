package com.vmware.vim.binding.phonehome.data;

/**
 * The proxy that phone home traffic goes through.
 */
public class ProxySettings {

   public String host;
   public int port;
   public String userName;
   public String password;

   public ProxySettings(String host, int port, String userName, String password) {
      this.host = host;
      this.port = port;
      this.userName = userName;
      this.password = password;
   }

   @Override
   public String toString() {
      // the password is left out, it is a credential
      return "ProxySettings [host=" + host + ", port=" + port + ", userName=" + userName + "]";
   }
}
