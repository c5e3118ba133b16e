/*
 * Holds response text with a role and related items as final references; getContent returns the
 * text unchanged.
 */
package com.ralravia.automate.workflow.core.execution.genai;

import java.util.List;

import nuix.Item;

public class WrappedResponse extends WrappedContent {

  private final String role;
  private final String response;
  private final List<Item> items;

  public WrappedResponse(String content, List<Item> items, String role) {
    this.response = content;
    this.items = items;
    this.role = role;
  }

  @Override
  public String getContent() {
    return response;
  }

  public String getRole() {
    return role;
  }

  public List<Item> getItems() {
    return items;
  }
}
