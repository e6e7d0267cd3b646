package com.sysavio.workflow.api.model.resource;

import com.google.common.base.Preconditions;
import com.sysavio.workflow.api.model.AbstractQueryBuilder;

/**
 * The Class ResourceQueryBuilder.
 */
public class ResourceQueryBuilder extends AbstractQueryBuilder {
	
	/**
	 * The Workflow API endpoint.
	 */
	private static final String PATH = "resources";

	/**
	 * The id.
	 */
	private String id;

	/**
	 * The name.
	 */
	private String name;

	/**
	 * The system id.
	 */
	private String systemId;
	
	/**
	 * Instantiates a new resource query builder.
	 *
	 * @param baseUrl the base url
	 */
	public ResourceQueryBuilder(String baseUrl) {
		super(baseUrl, PATH);
	}

    /**
     * Adds the resource id to the query.
     *
     * @param id the id of the resource
     * 
     * @return the resource query builder
     * @throws NullPointerException if id is null
     */
	public ResourceQueryBuilder id(String id) {
		this.id = Preconditions.checkNotNull(id);
		// The id becomes a path segment, so its order relative to name() decides the final path.
		ub = ub.path(this.id);
		return this;
	}

    /**
     * Adds the resource name to the query.
     *
     * @param name the name of the resource
     * 
     * @return the resource query builder
     * @throws NullPointerException if name is null
     */
	public ResourceQueryBuilder name(String name) {
		this.name = Preconditions.checkNotNull(name);
		// A literal "name" segment comes before the value, so name("x") gives resources/name/x
		// rather than resources/x.
		ub = ub.path("name").path(this.name);
		return this;
	}
	
    /**
     * Gets all the resources that share a system id.
     *
     * @param systemId the system id
     * @return the resource query builder
     * @throws NullPointerException if systemId is null
     */
    public ResourceQueryBuilder systemId(String systemId) {
		this.systemId = Preconditions.checkNotNull(systemId);
    	// This is a query parameter, not a path segment, so it can be set anywhere in the chain
    	// without changing the path.
    	ub = ub.queryParam("systemId", this.systemId);
    	return this;
    }
	
	/* (non-Javadoc)
	 * @see com.sysavio.workflow.api.model.AbstractQueryBuilder#build()
	 */
	@Override
	public String build() {
		return ub.build().toASCIIString();
	}

}
