document.getElementById("app").textContent = "Galrorex Remote (bundled copy)";
