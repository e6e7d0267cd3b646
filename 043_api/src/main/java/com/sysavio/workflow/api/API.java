package com.sysavio.workflow.api;

import com.google.common.base.Preconditions;

/**
 * <p>
 * Root entry point for all API endpoint access
 * </p>
 * 
 * @see API.Builder
 */
public class API {

  private String baseUrl;

  /**
   * Base workflow API object for creating API calls
   * 
   * @param baseUrl
   *          base url for workflow API call
   */
  public API(String baseUrl) {
    // A null base URL fails here with NullPointerException, so Builder.url(null) only fails once
    // build() is called.
    this.baseUrl = Preconditions.checkNotNull(baseUrl);
  }

  public Processes processes() {
    // Each call returns a new endpoint object bound to the same base URL.
    return new Processes(baseUrl);
  }

  public Resources resources() {
    return new Resources(baseUrl);
  }

  public Templates templates() {
    return new Templates(baseUrl);
  }

  public ResourceGroups resourceGroups() {
    return new ResourceGroups(baseUrl);
  }

  public Activities activities() {
    return new Activities(baseUrl);
  }
  
  public Tasks tasks() {
      return new Tasks(baseUrl);
  }
  
  public Statistics statistics() {
	    return new Statistics(baseUrl);
	  }
  
  /**
   * Builder object used to construct an instance of {@link API}
   * 
   * @see API
   * @see API#Builder()
   */
  public static class Builder {
    public static final String DEFAULT_BASE_URL = "https://app:8443/workflow";
    private String url;

    public Builder() {
      // The field is always null at this point, so every builder starts from the default until
      // url() replaces it.
      if (url == null) {
        url = DEFAULT_BASE_URL;
      }
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    public API.Builder url(String href) {
      this.url = href;
      return this;
    }

    public API build() {
      return new API(url);
    }

  }

}
