// Renders every record of the build report data: its type and id, then its fields; properties as a table and a
// build-result URL as a link, lists (a command's inputs and outputs) as JSON.
(function () {
	var report = JSON.parse(document.getElementById("buildReportData").textContent);
	var container = document.getElementById("records");

	function add(parent, tag, text) {
		var element = document.createElement(tag);
		if (text !== undefined) {
			element.textContent = text;
		}
		parent.appendChild(element);
		return element;
	}

	function row(table, name, value) {
		var tr = add(table, "tr");
		add(tr, "th", name);
		var td = add(tr, "td");
		if (name === "url" && /^https?:/i.test(String(value))) {
			var link = add(td, "a", value);
			link.href = value;
		} else {
			td.textContent = (value === null || value === undefined) ? ""
				: typeof value === "object" ? JSON.stringify(value) : String(value);
		}
	}

	(report.records || []).forEach(function (record) {
		var section = add(container, "div");
		section.className = "record";
		add(section, "h2", record.type + ": " + record.id);
		var fields = add(section, "table");
		Object.keys(record).forEach(function (key) {
			if (key === "type" || key === "id") {
				return;
			}
			if (key === "properties") {
				var properties = add(section, "table");
				var head = add(properties, "tr");
				add(head, "th", "Property");
				add(head, "th", "Value");
				Object.keys(record.properties).forEach(function (name) {
					row(properties, name, record.properties[name]);
				});
			} else {
				row(fields, key, record[key]);
			}
		});
	});
})();
