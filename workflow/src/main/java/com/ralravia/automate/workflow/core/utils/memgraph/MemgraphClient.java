/*
 * Checks that a graph database at the given URL answers, using the Neo4j driver. test opens a
 * driver, runs a query counting every node and returns the first record as text, and the finally
 * block closes the driver on every path. close is empty, so try-with-resources on this class
 * releases nothing.
 */
package com.ralravia.automate.workflow.core.utils.memgraph;

import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.thirdparty.GraphUserCredential;

import java.io.IOException;

import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Result;
import org.neo4j.driver.Session;
import org.neo4j.driver.exceptions.UntrustedServerException;

public class MemgraphClient implements AutoCloseable{
  
  protected static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MemgraphClient.class);
  protected transient InternationalizationUtils iu =
      InternationalizationUtils.getInstance("WorkflowText");
  
  protected String url;
  
  public MemgraphClient(String url) {
    this.url = url;
  }

  public String test(GraphUserCredential userCredential) throws IOException {
    Driver driver = null;
    String s;
    try {
      // If the credential, its username or its password is missing, the driver is built without
      // authentication rather than failing.
      if(userCredential ==null || userCredential.getUsername()==null || userCredential.getPassword()==null) {
        driver = GraphDatabase.driver(url);
      }else {
        driver = GraphDatabase.driver(url, AuthTokens.basic(
            userCredential.getUsername(), 
            userCredential.getPassword()));     
      }
      try (Session session = driver.session()) {
        Result response = session.run("MATCH (n)\n" +
            "RETURN count(n) as count"  );
        LOGGER.debug("Received response "+response);
        // Only the first record is read, and the count query yields a single row, so the result is
        // Nodes: followed by that record's string form.
        s = "Nodes: "+response.next().toString();
      }
    } catch (UntrustedServerException e) {
      // An untrusted server is reported as a null result rather than an exception, so callers must
      // check for null.
      return null;
    } catch (Exception e) {
      // Any other failure, such as an unreachable host or rejected login, reaches the caller
      // wrapped in IOException.
      throw new IOException(e);
    } finally {
      if(driver != null) {
        driver.close();
      }
    }
    return s;
  }

  @Override
  public void close() {
    
  }
}
