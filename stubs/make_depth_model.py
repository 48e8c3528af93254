#!/usr/bin/python3
# STAND-IN, not the real depth model: builds a tiny ONNX graph with the DepthEngine
# contract (input "pixel_values" float 1x3x392x392 -> output "predicted_depth" float
# 1x392x392, the per-pixel mean of the colour channels, shifted to be >= 0).
# Run: /usr/bin/python3 stubs/make_depth_model.py   (needs Debian's python3-onnx)
import os
import onnx
from onnx import TensorProto, helper

RES = 392
OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..",
                   "src", "main", "assets", "models", "model_fp32_392.onnx")

inp = helper.make_tensor_value_info("pixel_values", TensorProto.FLOAT, [1, 3, RES, RES])
out = helper.make_tensor_value_info("predicted_depth", TensorProto.FLOAT, [1, RES, RES])
shift = helper.make_tensor("shift", TensorProto.FLOAT, [], [2.5])  # normalised RGB is >= ~-2.12
nodes = [
    helper.make_node("ReduceMean", ["pixel_values"], ["mean"], axes=[1], keepdims=0),
    helper.make_node("Add", ["mean", "shift"], ["predicted_depth"]),
]
graph = helper.make_graph(nodes, "depth_stand_in", [inp], [out], initializer=[shift])
model = helper.make_model(graph, producer_name="make_depth_model.py (stand-in)",
                          opset_imports=[helper.make_opsetid("", 13)])
model.ir_version = 8
model.doc_string = "Stand-in depth model: mean of the colour channels, not a real depth network."
onnx.checker.check_model(model)
os.makedirs(os.path.dirname(OUT), exist_ok=True)
onnx.save(model, OUT)
print("wrote", os.path.normpath(OUT))
