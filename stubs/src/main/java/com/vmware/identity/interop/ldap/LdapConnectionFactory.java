/*
 * Stand-in for the maker's LDAP client library: it hands on to the UnboundID LDAP SDK.
 */
package com.vmware.identity.interop.ldap;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DeleteRequest;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.controls.SubtreeDeleteRequestControl;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

/** Opens connections to the directory at an ldap:// or ldaps:// URI. */
public final class LdapConnectionFactory {

   private LdapConnectionFactory() {
   }

   public static ILdapConnection getLdapConnection(URI uri) {
      try {
         // Any scheme other than ldaps, compared case-insensitively, opens a plain connection; a
         // URI with no explicit port passes -1, as no default port is filled in here.
         LDAPConnection conn = "ldaps".equalsIgnoreCase(uri.getScheme())
               ? new LDAPConnection(SSLSocketFactory.getDefault(), uri.getHost(), uri.getPort())
               : new LDAPConnection(uri.getHost(), uri.getPort());
         return new Connection(conn);
      } catch (LDAPException e) {
         throw toLdapException(e);
      }
   }

   static LdapException toLdapException(LDAPException e) {
      if (ResultCode.ENTRY_ALREADY_EXISTS.equals(e.getResultCode())) {
         return new AlreadyExistsLdapException(e.getMessage(), e);
      }
      if (ResultCode.NO_SUCH_ATTRIBUTE.equals(e.getResultCode())) {
         return new NoSuchAttributeLdapException(e.getMessage(), e);
      }
      return new LdapException(e.getMessage(), e);
   }

   private static final class Connection implements ILdapConnection {
      private final LDAPConnection conn;

      Connection(LDAPConnection conn) {
         this.conn = conn;
      }

      @Override
      public void bindConnection(String dn, String password) {
         try {
            conn.bind(dn, password);
         } catch (LDAPException e) {
            throw toLdapException(e);
         }
      }

      @Override
      public ILdapMessage search(String base, LdapScope scope, String filter, String[] attributes,
            boolean attributesOnly) {
         try {
            SearchRequest request = new SearchRequest(base, scope.searchScope,
                  filter == null ? "(objectClass=*)" : filter, attributes);
            request.setTypesOnly(attributesOnly);
            List<SearchResultEntry> found = conn.search(request).getSearchEntries();
            ILdapEntry[] entries = found.stream().map(Entry::new).toArray(ILdapEntry[]::new);
            return new ILdapMessage() {
               @Override
               public ILdapEntry[] getEntries() {
                  return entries;
               }

               // Empty, since the search results were all read into memory before this message was
               // returned.
               @Override
               public void close() {
               }
            };
         } catch (LDAPException e) {
            throw toLdapException(e);
         }
      }

      @Override
      public void addObject(String dn, LdapMod[] mods) {
         addObject(dn, Arrays.asList(mods));
      }

      @Override
      public void addObject(String dn, List<LdapMod> mods) {
         com.unboundid.ldap.sdk.Entry entry = new com.unboundid.ldap.sdk.Entry(dn);
         for (LdapMod mod : mods) {
            entry.addAttribute(mod.attribute, mod.value);
         }
         try {
            conn.add(entry);
         } catch (LDAPException e) {
            throw toLdapException(e);
         }
      }

      @Override
      public void deleteObjectTree(String dn) {
         DeleteRequest request = new DeleteRequest(dn);
         request.addControl(new SubtreeDeleteRequestControl());
         try {
            conn.delete(request);
         } catch (LDAPException e) {
            throw toLdapException(e);
         }
      }

      @Override
      public void close() {
         conn.close();
      }
   }

   private static final class Entry implements ILdapEntry {
      private final SearchResultEntry entry;

      Entry(SearchResultEntry entry) {
         this.entry = entry;
      }

      @Override
      public String getDN() {
         return entry.getDN();
      }

      @Override
      public LdapValue[] getAttributeValues(String attribute) {
         Attribute values = entry.getAttribute(attribute);
         if (values == null) {
            // The missing attribute is detected here on the client, not reported by the server, so
            // this exception carries no cause.
            throw new NoSuchAttributeLdapException("No attribute " + attribute + " in " + entry.getDN(), null);
         }
         return Arrays.stream(values.getValues()).map(LdapValue::new).toArray(LdapValue[]::new);
      }
   }
}
