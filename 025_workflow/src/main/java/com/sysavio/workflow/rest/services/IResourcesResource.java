/*
 * Declares the JAX-RS contract and OpenAPI documentation for reading, listing, creating, updating
 * and deleting workflow resources, and for switching one online or offline, all under one base
 * path. Each method receives the servlet request, the JAX-RS Request and an API version read from
 * the X-API-Version header, plus an id, name or paging options where the call needs one. Every
 * method returns a raw Response, so the implementing class decides the real status and body. The
 * @ApiResponse lists and text-block examples only shape the generated OpenAPI document and are not
 * enforced at run time.
 */
package com.sysavio.workflow.rest.services;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

@Path("/v1/workflow/resources")
public interface IResourcesResource {
  
  @GET
  @Path("/{id}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation (summary = "Retrieves a Workflow Resource by ID",
              requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(description = "Inside Operation"),
              tags = {"Resource"},
              responses = { @ApiResponse (responseCode = "200", description = "OK",
                                          content = @Content ( mediaType = MediaType.APPLICATION_JSON,
                                                               schema = @Schema (ref = "#/components/schemas/resource"),
                                                               examples = @ExampleObject (
                                                                 name = "Sample Response Body in JSON",
                                                                 summary = "Sample Response Body in JSON",
                                                                 value = """
                                                                         {
                                                                         "id": 18,
                                                                         "name": "RGB Transcoder",
                                                                         "href": "https://10.116.54.115:8443/v1/workflow/resources/18",
                                                                         "userCount": 0,
                                                                         "adminState": "Online",
                                                                         "operationalState": "Online",
                                                                         "resourceTypeName": "rgb-transcoder",
                                                                         "functionalType": "",
                                                                         "connectionString": "http://rgb-transcoder:80/RPC2",
                                                                         "heartbeatConnectionString": "http://rgb-transcoder:80/RPC2",
                                                                         "heartbeatFrequency": 60,
                                                                         "maxConcurrentUsage": 10,
                                                                         "ignoreTimeout": true,
                                                                         "resourceGroups": [
                                                                         {
                                                                         "id": 179,
                                                                         "name": "rgb-transcoder",
                                                                         "href": "https://10.116.54.115:8443/v1/workflow/resourceGroups/179",
                                                                         "queueSize": 0,
                                                                         "isInternallyAcquired": true,
                                                                         "isAllocatable": true
                                                                         }
                                                                         ]
                                                                         }"""
                                                               ))
                                                               ),
                                  @ApiResponse(responseCode = "400", description = "Bad Request"),
                                  @ApiResponse(responseCode = "401", description = "Unauthorized"),
                                  @ApiResponse(responseCode = "403", description = "Forbidden"),
                                  @ApiResponse(responseCode = "404", description = "Not Found"),
                                  @ApiResponse(responseCode = "500", description = "Internal Server Error")
        }
  )
  public Response getResource(
    @Context HttpServletRequest request, @Context Request jaxrsRequest,
    @HeaderParam("X-API-Version") @DefaultValue("1") @Parameter (description = "The http header to determine the version of the API to be called.",
                                                                 hidden = true, example = "1")
                                                                 int apiVersion,
    @Parameter(description = "Resource identification number")
    @PathParam ("id") Long id);
  
  
  @GET
  @Path("/name/{name}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation (summary = "Retrieves a Workflow Resource by name",
              requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(description = "Inside Operation"),
              tags = {"Resource"},
              responses = { @ApiResponse (responseCode = "200", description = "OK",
                                          content = @Content ( mediaType = MediaType.APPLICATION_JSON,
                                                               schema = @Schema (ref = "#/components/schemas/resource"),
                                                               examples = @ExampleObject (
                                                                 name = "Sample Response Body in JSON",
                                                                 summary = "Sample Response Body in JSON",
                                                                 value = """
                                                                 {
                                                                 "id": 12,
                                                                 "name": "Aspera",
                                                                 "href": "https://10.116.54.115:8443/v1/workflow/resources/12",
                                                                 "userCount": 0,
                                                                 "adminState": "Online",
                                                                 "operationalState": "Online",
                                                                 "resourceTypeName": "Aspera",
                                                                 "functionalType": "",
                                                                 "connectionString": "http://aspera:40001/services/soap",
                                                                 "heartbeatConnectionString": "http://aspera:40001/services/soap",
                                                                 "heartbeatFrequency": 60,
                                                                 "maxConcurrentUsage": 5,
                                                                 "ignoreTimeout": true,
                                                                 "resourceGroups": [
                                                                 {
                                                                 "id": 162,
                                                                 "name": "Prepack Aspera",
                                                                 "href": "https://10.116.54.115:8443/v1/workflow/resourceGroups/162",
                                                                 "queueSize": 0,
                                                                 "isInternallyAcquired": true,
                                                                 "isAllocatable": true
                                                                 }
                                                                 ]
                                                                 }"""
                                                                 ))
                                                                 ),
                                  @ApiResponse(responseCode = "400", description = "Bad Request"),
                                  @ApiResponse(responseCode = "401", description = "Unauthorized"),
                                  @ApiResponse(responseCode = "403", description = "Forbidden"),
                                  @ApiResponse(responseCode = "404", description = "Not Found"),
                                  @ApiResponse(responseCode = "500", description = "Internal Server Error")                                        
        }
  )
  public Response getResourceByName(
      @Context HttpServletRequest request, @Context Request jaxrsRequest,
      @Parameter (description = "The http header to determine the version of the API to be called.", example = "1", 
                  hidden = true) 
      @HeaderParam ("X-API-Version") @DefaultValue("1") int apiVersion,
      @Parameter (description = "Resource name identifying a unique instance within the associated Resource Group.") 
      @PathParam ("name") String name);
  
  
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Operation (summary = "Lists all Workflow Resources",
              requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(description = "Inside Operation"),
              tags = {"Resource"},
              responses = { @ApiResponse (responseCode = "200", description = "OK",
                                          content = @Content ( mediaType = MediaType.APPLICATION_JSON,
                                                               schema = @Schema (ref = "#/components/schemas/resourceList"),
                                                               examples = @ExampleObject (
                                                                 name = "Sample Response Body in JSON",
                                                                 summary = "Sample Response Body in JSON",
                                                                 value ="""
                                                                 {
                                                                 "total": 31,
                                                                 "start": 0,
                                                                 "count": 10,
                                                                 "next": "https://10.116.54.115:8443/v1/workflow/resources?start=10",
                                                                 "resources": [{
                                                                 "id": 31,
                                                                 "name": "File Subsystem1",
                                                                 "href": "https://10.116.54.115:8443/v1/workflow/resources/31",
                                                                 "userCount": 0
                                                                 },
                                                                 {
                                                                 "id": 30,
                                                                 "name": "ffmpeg CT1",
                                                                 "href": "https://10.116.54.115:8443/v1/workflow/resources/30",
                                                                 "userCount": 0
                                                                 },
                                                                 {
                                                                 "id": 29,
                                                                 "name": "File Subsystem Heavy Use CT1",
                                                                 "href": "https://10.116.54.115:8443/v1/workflow/resources/29",
                                                                 "userCount": 0
                                                                 },
                                                                 {
                                                                 "id": 28,
                                                                 "name": "ImageMagick CT1",
                                                                 "href": "https://10.116.54.115:8443/v1/workflow/resources/28",
                                                                 "userCount": 0
                                                                 },
                                                                 {
                                                                 "id": 27,
                                                                 "name": "Fabrix Task Monitoring Secondary",
                                                                 "href": "https://10.116.54.115:8443/v1/workflow/resources/27",
                                                                 "userCount": 0
                                                                 },
                                                                 {
                                                                 "id": 26,
                                                                 "name": "Fabrix Secondary",
                                                                 "href": "https://10.116.54.115:8443/v1/workflow/resources/26",
                                                                 "userCount": 0
                                                                 },
                                                                 {
                                                                 "id": 25,
                                                                 "name": "Baton Verification",
                                                                 "href": "https://10.116.54.115:8443/v1/workflow/resources/25",
                                                                 "userCount": 0
                                                                 },
                                                                 {
                                                                 "id": 24,
                                                                 "name": "Cerify",
                                                                 "href": "https://10.116.54.115:8443/v1/workflow/resources/24",
                                                                 "userCount": 0
                                                                 },
                                                                 {
                                                                 "id": 23,
                                                                 "name": "Envivio Transcoder",
                                                                 "href": "https://10.116.54.115:8443/v1/workflow/resources/23",
                                                                 "userCount": 0
                                                                 },
                                                                 {
                                                                 "id": 22,
                                                                 "name": "Elemental",
                                                                 "href": "https://10.116.54.115:8443/v1/workflow/resources/22",
                                                                 "userCount": 0
                                                                 }
                                                                 ]
                                                                 }"""
                                                                 ))
                                                                 ),
                                  @ApiResponse (responseCode = "400", description = "400 Bad Request")
        }
  )
  public Response listResources(
      @Context HttpServletRequest request, @Context Request jaxrsRequest,
      @HeaderParam ("X-API-Version") @DefaultValue("1")
      @Parameter (description = "The http header to determine the version of the API to be called.", example = "1", 
                  hidden = true) 
      int apiVersion,
      @Parameter (description = "Offset of pagination.")
      @QueryParam (value = "start") @DefaultValue("0") int start,
      @Parameter (description = "How many rows on search result. If the value of \"detail\" is \"full\" and the count number is larger than 10, only the first 10 results from start is returned.") 
      @QueryParam (value = "count") @DefaultValue("10") int count,
      @Parameter (description = "Enum values supported for the level of detail in the representation of a resource.", schema = @Schema(allowableValues = {"full","summary","list","handledStatusOnly"})) 
      @QueryParam (value = "detail") @DefaultValue("list") String detail,
      @Parameter (description = "System Id.")
      @QueryParam ("systemId") String systemId);
  
  
  /**
   * The target id comes from the query string, not the path, so a call looks like PUT
   * /v1/workflow/resources/actions/online?id=18. When the id parameter is missing, id arrives as
   * null because no default is declared, and the implementation must handle that. This two-segment
   * path cannot be captured by the PUT /{id} template of updateResource, which matches one
   * segment, so the two routes do not collide. The 200 body uses the resourceStatus schema, which
   * carries only userCount, adminState and operationalState rather than the full resource.
   */
  @PUT
  @Path("/actions/online/")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation (summary = "Brings a Specific Workflow Resource Online",
              requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(description = "Inside Operation"),
              tags = {"Resource"},
              responses = { @ApiResponse (responseCode = "200", description = "OK",
                                          content = @Content ( mediaType = MediaType.APPLICATION_JSON,
                                                               schema = @Schema (ref = "#/components/schemas/resourceStatus"),
                                                               examples = @ExampleObject (
                                                                 name = "Sample Response Body in JSON",
                                                                 summary = "Sample Response Body in JSON",
                                                                 value = """
                                                                 {
                                                                 "userCount": 0,
                                                                 "adminState": "Online",
                                                                 "operationalState": "Online"
                                                                 }
                                                                 """
                                                                 ))
                                                                 ),
                                  @ApiResponse (responseCode = "400", description = "Bad Request"),
                                  @ApiResponse(responseCode = "401", description = "Unauthorized"),
                                  @ApiResponse(responseCode = "403", description = "Forbidden"),
                                  @ApiResponse(responseCode = "404", description = "Not Found"),
                                  @ApiResponse(responseCode = "500", description = "Internal Server Error")
        }
  )
  public Response setResourceOnline(
      @Context HttpServletRequest request, @Context Request jaxrsRequest,
      @Parameter (description = "The http header to determine the version of the API to be called.", example = "1", 
                  hidden = true) 
      @HeaderParam ("X-API-Version") @DefaultValue("1") int apiVersion,
      @Parameter (description = "Resource identification number.") 
      @QueryParam (value = "id") Long id);
  
  
  /**
   * This method follows the same conventions as setResourceOnline: the id comes from the query
   * string, a missing id arrives as null, a non-numeric id gives 404, and the body uses the
   * resourceStatus schema. The HTTP status alone does not show whether the resource went offline,
   * because the Operation description allows a 200 that still reports operationalState Online. A
   * caller waiting for completion must therefore compare operationalState rather than the status
   * code. deleteResource documents that the resource must be offline first, so this call is meant
   * to run before a deletion.
   */
  @PUT
  @Path("/actions/offline/")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation (summary = "Takes a Specific Workflow Resource Offline",
              description = "<strong>Note</strong>: If the Resource is in use, the response returns the Operational State as \"Online\". ",
              requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(description = "Inside Operation"),
              tags = {"Resource"},
              responses = { @ApiResponse (responseCode = "200", description = "OK",
                                          content = @Content ( mediaType = MediaType.APPLICATION_JSON,
                                                               schema = @Schema (ref = "#/components/schemas/resourceStatus"),
                                                               examples = @ExampleObject (
                                                                 name = "Sample Response Body in JSON",
                                                                 summary = "Sample Response Body in JSON",
                                                                 value = """
                                                                 {
                                                                 "userCount": 0,
                                                                 "adminState": "Online",
                                                                 "operationalState": "Online"
                                                                 }
                                                                 """
                                                                 ))
                                                                 ),                                                          
                                  @ApiResponse (responseCode = "400", description = "Bad Request"),
                                  @ApiResponse(responseCode = "401", description = "Unauthorized"),
                                  @ApiResponse(responseCode = "403", description = "Forbidden"),
                                  @ApiResponse(responseCode = "404", description = "Not Found"),
                                  @ApiResponse(responseCode = "500", description = "Internal Server Error")
        }
  )
  public Response setResourceOffline(
      @Context HttpServletRequest request, @Context Request jaxrsRequest,
      @Parameter (description = "The http header to determine the version of the API to be called.", example = "1", 
                  hidden = true) 
      @HeaderParam ("X-API-Version") @DefaultValue("1") int apiVersion,
      @Parameter (description = "Resource identification number.The response returns Operational State \"Offline\" only when the Resource is no longer used by the Workflow component.")
      @QueryParam ("id") Long id);
  
  
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Operation (summary = "Creates a Workflow Resource",
              requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(description = "Inside Operation"),
              tags = {"Resource"},
              responses = { @ApiResponse (responseCode = "200", description = "OK",
                                          content = @Content ( mediaType = MediaType.APPLICATION_JSON,
                                                               schema = @Schema (ref = "#/components/schemas/resource"),
                                                               examples = @ExampleObject (
                                                                 name = "Sample Response Body in JSON",
                                                                 summary = "Sample Response Body in JSON",
                                                                 value = """  
                                                                 {
                                                                 "id": 10,
                                                                 "name": "File Subsystem1",
                                                                 "href": "https://{host}:{port}/v1/workflow/resources/10",
                                                                 "userCount": 0,
                                                                 "adminState": "Offline",
                                                                 "operationalState": "Offline",
                                                                 "resourceTypeName": "File Subsystem",
                                                                 "functionalType": "",
                                                                 "connectionString": "http://{host}:{port}/filemanager/services/FileSubsystemWebservice",
                                                                 "heartbeatConnectionString": "http://{host}:{port}/filemanager/services/FileSubsystemWebservice",
                                                                 "heartbeatFrequency": 60,
                                                                 "maxConcurrentUsage": 0,
                                                                 "ignoreTimeout": true,
                                                                 "resourceGroups": [{
                                                                 "name": "File Subsystem"
                                                                 },
                                                                 {
                                                                 "name": "File Management Subsystem"
                                                                 }
                                                                 ]
                                                                 }"""
                                                                 ))
                                                                 ),                                                          
                                  @ApiResponse (responseCode = "400", description = "Bad Request"),
                                  @ApiResponse(responseCode = "401", description = "Unauthorized"),
                                  @ApiResponse(responseCode = "403", description = "Forbidden"),
                                  @ApiResponse(responseCode = "404", description = "Not Found"),
                                  @ApiResponse(responseCode = "500", description = "Internal Server Error")
        }
  )
  @RequestBody(description = "Sample Request Body in JSON", required = true,
               content =
                 @Content(mediaType = MediaType.APPLICATION_JSON,
                          schema = @Schema (ref = "#/components/schemas/resource"),
                          examples = @ExampleObject (
                            name = "Sample Response Body in JSON",
                            summary = "Sample Request Body in JSON",
                            value = """
                                    {
                                    "resourceTypeName": "File Subsystem",
                                    "functionalType": "",
                                    "adminState": "Offline",
                                    "name": "File Subsystem1",
                                    "connectionString": "http://10.116.54.115/filemanager/services/FileSubsystemWebservice",
                                    "heartbeatConnectionString": "http://10.116.54.115/filemanager/services/FileSubsystemWebservice ",
                                    "heartbeatFrequency": 60,
                                    "maxConcurrentUsage": 0,
                                    "ignoreTimeout": true,
                                    "resourceGroups": [{
                                    "name": "File Subsystem"
                                    }]
                                    }""" 
                              )
                            ) 
  )
  public Response createResource
    (
      @Context HttpServletRequest request, @Context Request jaxrsRequest,
      @Parameter (description = "The http header to determine the version of the API to be called.", example = "1", 
                   hidden = true) 
      @HeaderParam ("X-API-Version") @DefaultValue("1")
      int apiVersion
    );
  
    
  @PUT
  @Path("/{id}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation (summary = "Updates the specified Workflow Resource",
              description = "Note: This request must include a request body in JSON",
              requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(description = "Inside Operation"),
              tags = {"Resource"},
              responses = { @ApiResponse (responseCode = "200", description = "OK",
                                          content = @Content ( mediaType = MediaType.APPLICATION_JSON,
                                                               schema = @Schema (ref = "#/components/schemas/resource"),
                                                               examples = @ExampleObject (
                                                                 name = "Sample Response Body in JSON",
                                                                 summary = "Sample Response Body in JSON",
                                                                 value = """
                                                                 {
                                                                 "id": 10,
                                                                 "name": "File Subsystem1",
                                                                 "href": "https://10.116.49.187:8443/v1/workflow/resources/10",
                                                                 "userCount": 0,
                                                                 "adminState": "Offline",
                                                                 "operationalState": "Offline",
                                                                 "resourceTypeName": "File Subsystem",
                                                                 "functionalType": "",
                                                                 "connectionString":\s
                                                                 "https://10.116.49.187:8443/filemanager/services/FileSubsystemWebservice",
                                                                 "heartbeatConnectionString":\s
                                                                 "https://10.116.49.187:8443/filemanager/services/FileSubsystemWebservice",
                                                                 "heartbeatFrequency": 60,
                                                                 "maxConcurrentUsage": 0,
                                                                 "ignoreTimeout": false,
                                                                 "resourceGroups": [
                                                                 {
                                                                 "name": "File Subsystem"
                                                                 },
                                                                 {
                                                                 "name": "File Management Subsystem"
                                                                 }
                                                                 ]
                                                                 }
                                                                 """
                                                                 ))
                                                                 ),                                                         
                                  @ApiResponse (responseCode = "400", description = "Bad Request"),
                                  @ApiResponse(responseCode = "401", description = "Unauthorized"),
                                  @ApiResponse(responseCode = "403", description = "Forbidden"),
                                  @ApiResponse(responseCode = "404", description = "Not Found"),
                                  @ApiResponse(responseCode = "500", description = "Internal Server Error")
        }
  )
  @RequestBody(description = "Sample Request Body in JSON",
               required = true,
               content =
                 @Content(
                   mediaType = MediaType.APPLICATION_JSON,
                   schema = @Schema (ref = "#/components/schemas/resource"),
                   examples = @ExampleObject (
                     name = "Sample Response Body in JSON",
                     summary = "Sample Request Body in JSON",
                     value = """
                             {
                             "resourceTypeName": "File Subsystem",
                              "functionalType": "",
                              "adminState":"Offline",
                              "name": "File Subsystem1",
                             "connectionString":\s
                             "https://10.116.49.187:8443/filemanager/services/FileSubsystemWebservice",
                             "heartbeatConnectionString":\s
                             "https://10.116.49.187:8443/filemanager/services/FileSubsystemWebservice",
                              "heartbeatFrequency": 60,
                              "maxConcurrentUsage": 0,
                              "ignoreTimeout": false,
                              "resourceGroups": [
                             {
                             "name": "File Subsystem"
                             },
                             {
                             "name": "File Management Subsystem"
                             }
                             ]
                             }"""
                             )
                           ) 
  )
  public Response updateResource
    (
       @Context HttpServletRequest request, @Context Request jaxrsRequest,
       @Parameter (description = "The http header to determine the version of the API to be called.", example = "1", 
                  hidden = true) 
       @HeaderParam ("X-API-Version") @DefaultValue("1") int apiVersion,
       @Parameter (description = "Resource identification number.")
       @PathParam ("id") Long id
    );
  
  
  /**
   * DELETE shares the /{id} template with GET and PUT, so one URL such as
   * /v1/workflow/resources/18 reads, updates or deletes depending on the HTTP method. A
   * non-numeric id is rejected with 404 in all three cases. The 200 sample is a one-field JSON
   * object holding a message, not the resource schema, and no schema reference is given. The
   * generated document therefore describes the shape of this response only through that example.
   */
  @DELETE
  @Path("/{id}")
  @Produces( MediaType.APPLICATION_JSON)
  @Operation (summary = "Deletes the specified Workflow Resource",
              description = "<strong>Note</strong>: You need to Take the Resource offline before deleting the Resource. If\nthe Resource is in use, the Workflow returns an ERROR message.",
              requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(description = "Inside Operation"),
              tags = {"Resource"},
              responses = { @ApiResponse (responseCode = "200", description = "OK",
                                          content = @Content ( mediaType = MediaType.APPLICATION_JSON,
                                                               examples = @ExampleObject (
                                                                 name = "Sample Response Body in JSON",
                                                                 summary = "Sample Response Body in JSON",
                                                                 value = """
                                                                 {
                                                                 "response": "Resource was successfully deleted"
                                                                 }"""
                                                                 ))
                                                                 ),                                                          
                                  @ApiResponse (responseCode = "400", description = "Bad Request"),
                                  @ApiResponse(responseCode = "401", description = "Unauthorized"),
                                  @ApiResponse(responseCode = "403", description = "Forbidden"),
                                  @ApiResponse(responseCode = "404", description = "Not Found"),
                                  @ApiResponse(responseCode = "500", description = "Internal Server Error")
        }
  )
  public Response deleteResource
      (
          @Context HttpServletRequest request, @Context Request jaxrsRequest,
          @Parameter (description = "The http header to determine the version of the API to be called.", example = "1", 
                      hidden = true) 
          @HeaderParam ("X-API-Version") @DefaultValue("1") 
          int apiVersion,
          @Parameter (description = "Resource identification number.")
          @PathParam ("id") Long id
      );
}
