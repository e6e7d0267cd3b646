package com.sysavio.workflow.device.envivio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;

/**
 * SOAP 1.1 client of the 4Balancer service at the given URL: the operations LaunchJob,
 * GetJobStatus and GetStatus, each a document/literal request element named after the operation
 * and answered by "<operation>Response".
 */
public class Envivio_4Balancer_ServiceStub extends Stub {

	public static final String NAMESPACE = "urn:Envivio_4Balancer";

	private static final OMFactory FACTORY = OMAbstractFactory.getOMFactory();
	private static final OMNamespace NS = FACTORY.createOMNamespace(NAMESPACE, "ns");

	public Envivio_4Balancer_ServiceStub(String targetEndpoint) throws AxisFault {
		_serviceClient = new ServiceClient();
		Options options = _serviceClient.getOptions();
		options.setTo(new EndpointReference(targetEndpoint));
		options.setSoapVersionURI(org.apache.axiom.soap.SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI);
	}

	public LaunchJobResponse launchJob(LaunchJob request) throws AxisFault {
		OMElement body = FACTORY.createOMElement("LaunchJob", NS);
		add(body, "presetid", request.getPresetid());
		add(body, "jobname", request.getJobname());
		OMElement params = FACTORY.createOMElement("jobparams", NS, body);
		if (request.getJobparams() != null) {
			for (Param p : request.getJobparams().getParam()) {
				OMElement param = FACTORY.createOMElement("param", NS, params);
				add(param, "name", p.getName());
				add(param, "value", p.getValue());
			}
		}
		OMElement response = call("LaunchJob", body);
		LaunchJobResponse result = new LaunchJobResponse();
		result.setJobid(text(response, "jobid"));
		return result;
	}

	public GetJobStatusResponse getJobStatus(GetJobStatus request) throws AxisFault {
		OMElement body = FACTORY.createOMElement("GetJobStatus", NS);
		add(body, "jobid", request.getJobid());
		OMElement response = call("GetJobStatus", body);
		GetJobStatusResponse result = new GetJobStatusResponse();
		result.setState(text(response, "state"));
		Jobstatusinfolist list = new Jobstatusinfolist();
		OMElement infos = child(response, "infos");
		if (infos != null) {
			List<Jobstatusinfo> entries = new ArrayList<Jobstatusinfo>();
			for (Iterator<?> it = infos.getChildElements(); it.hasNext();) {
				OMElement info = (OMElement) it.next();
				Jobstatusinfo entry = new Jobstatusinfo();
				entry.setName(text(info, "name"));
				entry.setValue(text(info, "value"));
				entries.add(entry);
			}
			list.setInfo(entries.toArray(new Jobstatusinfo[entries.size()]));
		}
		result.setInfos(list);
		return result;
	}

	public GetStatusResponse getStatus(GetStatus request) throws AxisFault {
		OMElement response = call("GetStatus", FACTORY.createOMElement("GetStatus", NS));
		GetStatusResponse result = new GetStatusResponse();
		result.setStatus(text(response, "status"));
		return result;
	}

	private OMElement call(String operation, OMElement body) throws AxisFault {
		_serviceClient.getOptions().setAction(NAMESPACE + ":" + operation);
		OMElement response = _serviceClient.sendReceive(body);
		if (response == null || !(operation + "Response").equals(response.getLocalName())) {
			throw new AxisFault("Unexpected answer to " + operation + ": " + response);
		}
		return response;
	}

	private static void add(OMElement parent, String name, String value) {
		if (value != null) {
			FACTORY.createOMElement(name, NS, parent).setText(value);
		}
	}

	private static OMElement child(OMElement parent, String name) {
		OMElement e = parent.getFirstChildWithName(new QName(NAMESPACE, name));
		return e != null ? e : parent.getFirstChildWithName(new QName(name));
	}

	private static String text(OMElement parent, String name) {
		OMElement e = child(parent, name);
		return e != null ? e.getText() : null;
	}

	public static class Param {
		private String name;
		private String value;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	public static class Params {
		private final List<Param> params = new ArrayList<Param>();

		public void addParam(Param param) {
			params.add(param);
		}

		public Param[] getParam() {
			return params.toArray(new Param[params.size()]);
		}
	}

	public static class LaunchJob {
		private String presetid;
		private String jobname;
		private Params jobparams;

		public String getPresetid() {
			return presetid;
		}

		public void setPresetid(String presetid) {
			this.presetid = presetid;
		}

		public String getJobname() {
			return jobname;
		}

		public void setJobname(String jobname) {
			this.jobname = jobname;
		}

		public Params getJobparams() {
			return jobparams;
		}

		public void setJobparams(Params jobparams) {
			this.jobparams = jobparams;
		}
	}

	public static class LaunchJobResponse {
		private String jobid;

		public String getJobid() {
			return jobid;
		}

		public void setJobid(String jobid) {
			this.jobid = jobid;
		}
	}

	public static class GetJobStatus {
		private String jobid;

		public String getJobid() {
			return jobid;
		}

		public void setJobid(String jobid) {
			this.jobid = jobid;
		}
	}

	public static class Jobstatusinfo {
		private String name;
		private String value;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	public static class Jobstatusinfolist {
		private Jobstatusinfo[] info;

		public Jobstatusinfo[] getInfo() {
			return info;
		}

		public void setInfo(Jobstatusinfo[] info) {
			this.info = info;
		}
	}

	public static class GetJobStatusResponse {
		private String state;
		private Jobstatusinfolist infos;

		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}

		public Jobstatusinfolist getInfos() {
			return infos;
		}

		public void setInfos(Jobstatusinfolist infos) {
			this.infos = infos;
		}
	}

	public static class GetStatus {
	}

	public static class GetStatusResponse {
		private String status;

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}
	}
}
