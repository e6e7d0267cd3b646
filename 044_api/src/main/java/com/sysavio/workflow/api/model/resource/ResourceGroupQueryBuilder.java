package com.sysavio.workflow.api.model.resource;

import com.google.common.base.Preconditions;
import com.sysavio.workflow.api.model.AbstractQueryBuilder;

/**
 * The Class ResourceGroupQueryBuilder.
 */
public class ResourceGroupQueryBuilder extends AbstractQueryBuilder {
    
    /**
     * The Workflow API endpoint.
     */
    private static final String PATH = "resourceGroups";

    /**
     * The id.
     */
    private String id;
    
    /**
     * The name.
     */
    private String name;
    
    /**
     * The display.
     */
    private String display;
    
    /**
     * Instantiates a new resource group query builder.
     *
     * @param baseUrl the base url
     */
    public ResourceGroupQueryBuilder(String baseUrl) {
        super(baseUrl, PATH);
    }

    /**
     * Adds the resource group id to the query.
     *
     * @param id the id of the resource group
     * 
     * @return the resource group query builder
     * @throws NullPointerException if id is null
     */ 
    public ResourceGroupQueryBuilder id(String id) {
        // checkNotNull returns its argument, so the check and the assignment happen in one step.
        // The stored field is what lets resources() see that an id was given.
        this.id = Preconditions.checkNotNull(id);
        ub = ub.path(this.id);
        return this;
    }
    
    /**
     * Adds the resource group name to the query.
     *
     * @param name the name of the resource group
     * 
     * @return the resource group query builder
     * @throws NullPointerException if name is null
     */
    public ResourceGroupQueryBuilder name(String name) {
        this.name = Preconditions.checkNotNull(name);
        // A literal "name" segment comes before the value, so name("x") gives
        // resourceGroups/name/x while id("x") gives resourceGroups/x.
        ub = ub.path("name").path(this.name);
        return this;
    }
    
    /**
     * Gets all the resources that share a resource group.
     *
     * @return the resource group query builder
     * @throws IllegalStateException if neither id nor name have been called in this builder
     */
    public ResourceGroupQueryBuilder resources() {
        // Only the fields are checked, so id() or name() must be called first to put the group
        // segment ahead of "resources".
        Preconditions.checkState(id != null || name != null);
        ub = ub.path("resources");
        return this;
    }
    
    /**
     * Adds the display parameter to the query.
     * The display parameter will determine how to return the resource.
     *
     * @param display the display parameter
     * 
     * @return the resource group query builder
     * @throws NullPointerException if display is null
     */
    public ResourceGroupQueryBuilder display(String display) {
    	this.display = Preconditions.checkNotNull(display);
    	ub = ub.queryParam("display", this.display);
    	return this;
    }
    

    /* (non-Javadoc)
     * @see com.sysavio.workflow.api.model.AbstractQueryBuilder#build()
     */
    @Override
    public String build() {
        // Each setter has already applied its part, so this only renders the accumulated URI in
        // ASCII form.
        return ub.build().toASCIIString();
    }
    
}
